/*
 * Tests the remove-data page in two steps. First, one Case property is set on a fresh issue and
 * indexed; the page asks to remove 1 relationship of the org, and after the remove job the
 * property is gone. Then the configuration is exported to a file, removed through the page and
 * checked gone, and imported back in a finally block so the org's connection exists again for
 * later tests.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.webwork.AdminPagesTest;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.io.File;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The relationships of one org removed, then all the configuration. */
class RemoveDataTest {
    private static final String PAGE = "/secure/ZSalesforceRemoveData.jspa";
    /**
     * Case id of the one relationship; the property key adds the org id.
     */
    private static final String CASE = "500Dx0000000003IAA";

    @Test
    void relationshipsOfAnOrgRemovedThenAllConfiguration() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZSfContext org = StandIns.org();
        ZSharedProcessService processes = jira.getBean(ZSharedProcessService.class);
        ZIssueEntityPropertyService properties = jira.getBean(ZIssueEntityPropertyService.class);
        // Clearing every entity property first makes the count of relationships exactly one.
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        Issue issue = DataTests.createIssue("Linked to be unlinked");
        jira.getBean(ZJiraEntityPropertyService.class).setSfEntityProperty(issue.getId(), CASE, org.getOrgId(),
                new JSONObject("{\"Subject\":\"Invoice is wrong\"}"), Set.of());
        // Indexing runs after the property is set, so the related ids include this Case.
        jira.getBean(ZIndexPropertiesService.class).indexRelatedSfObjectsIds(issue.getKey());
        String key = "SF_ENTITY_" + CASE + "_" + org.getOrgId();

        // askConfirm only asks; the count in its text is the number of relationships found.
        String confirm = post(Map.of("actionRemoveForm", "askConfirm", "removeOrgId", org.getOrgId(), "removeOrgAlias", org.getOrgAlias()));
        assertTrue(confirm.contains("Remove 1 relationships of " + org.getOrgAlias() + "?"), confirm);
        // remove starts the job, and awaitTheProcess waits for it.
        post(Map.of("actionRemoveForm", "remove", "removeOrgId", org.getOrgId(), "removeOrgAlias", org.getOrgAlias()));
        DataTests.awaitTheProcess();
        assertNull(properties.getPropertyValue(issue.getKey(), key));
        // A post with only the token shows the last run's result.
        assertTrue(post(Map.of()).contains("1 relationships processed, 0 failed"));

        // The configuration as it is, to put back for the tests after this one
        DataTests.dropSettingsOfGoneOrgs();
        // Exported after stale settings are dropped, into a file that the finally block imports
        // back.
        File configuration = jira.getBean(ZExporterStax.class).exportConfiguration("configuration");
        try {
            assertTrue(post(Map.of("actionRemoveForm", "askConfirmConfig")).contains("Remove all the configuration"));
            post(Map.of("actionRemoveForm", "removeConfig"));
            assertNull(jira.getBean(ZCSalesforceConnectionService.class).findByOrgId(org.getOrgId()));
        } finally {
            jira.getBean(ZImporter.class).importConfiguration(configuration);
            // The running flag is cleared after the import, whatever state removeConfig left it
            // in.
            processes.setRunningProcess(false);
        }
        assertNotNull(jira.getBean(ZCSalesforceConnectionService.class).findByOrgId(org.getOrgId()));
    }

    private static String post(Map<String, String> form) throws Exception {
        Map<String, String> all = new HashMap<>(form);
        // Adds the token from AdminPagesTest to a mutable copy of the form.
        all.put("atl_token", AdminPagesTest.token());
        HttpResponse<String> page = DataTests.post(PAGE, all, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }
}
