/*
 * Checks the entity properties management page as admin: a stored link and entity for a Case, on
 * an issue of a project of its own, are synchronized into an issue property that then holds the
 * entity's Subject, and are removed again. run posts a command for the chosen project and waits on
 * the in-progress flag of ZAppProperties. The finally block removes all links and entities and
 * restores the Case integration, whatever the assertions did.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The stored (AO) links of a chosen project's issues synchronized into issue properties, then removed. */
class EntityPropertiesManagementTest {
    private static final String PAGE = "/secure/ZEntityPropertiesManagement.jspa";
    /**
     * The Case id serves as link target, as entity id and as the suffix of the property key
     * SF_ENTITY_<id>.
     */
    private static final String CASE = "500Dx0000000002IAA";

    @Test
    void propertiesSynchronizedThenRemovedForTheChosenProject() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZSfContext org = StandIns.org();
        String caseMetadata = DataTests.integrateCases(org);
        IssueSalesforceService links = jira.getBean(IssueSalesforceService.class);
        SalesforceEntityService entities = jira.getBean(SalesforceEntityService.class);
        try {
            // A project of its own, so the page counts only this issue's link.
            jira.getData().projects.addProject("EPM", "Entity properties");
            Issue issue = DataTests.createIssue("Linked before properties", "EPM");
            links.create(issue.getKey(), CASE, false, false);
            // The entity's JSON is what the synchronized property must carry; its Subject is
            // checked below.
            entities.create(CASE, "00001002", "/" + CASE, jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"),
                    "{\"Id\":\"" + CASE + "\",\"Subject\":\"Cannot log in\"}");
            // The project id, as text, is the selectedProjects value of the form.
            String project = String.valueOf(issue.getProjectObject().getId());

            run("synchronize", project);
            String property = jira.getBean(ZIssueEntityPropertyService.class).getPropertyValue(issue.getKey(), "SF_ENTITY_" + CASE);
            assertEquals("Cannot log in", new JSONObject(property).getString("Subject"));
            assertTrue(StandIns.get("admin", PAGE).body().contains("1 created"));

            run("remove-all", project);
            assertEquals(null, jira.getBean(ZIssueEntityPropertyService.class).getPropertyValue(issue.getKey(), "SF_ENTITY_" + CASE));
        } finally {
            // removeAll clears every link and entity in the store, not just this test's.
            links.removeAll();
            entities.removeAll();
            DataTests.integrateCasesAsBefore(org, caseMetadata);
        }
    }

    private static void run(String command, String project) throws Exception {
        // The page's own atl_token is fetched first, then actionForm carries the command.
        HttpResponse<String> page = DataTests.post(PAGE, Map.of("atl_token", DataTests.token(PAGE), "actionForm", command,
                "selectedProjects", project), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        ZAppProperties settings = StandIns.jira().getBean(ZAppProperties.class);
        // Waits up to 100 polls of 100 ms while the job is in progress, and returns even if it is
        // still running.
        for (int i = 0; i < 100 && settings.isProcessInProgress(); i++) {
            Thread.sleep(100);
        }
    }
}
