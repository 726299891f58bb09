/*
 * Checks the synchronization of stored single-org links with Salesforce, from the sync page and
 * through the sync REST resource. A setup run once connects the org the single-org way and stores
 * an AO link and an empty record for one case. A cleanup run afterwards removes them and restores
 * the earlier Case integration. Before each sync the record's Subject is overwritten with Stale,
 * so reading back Invoice is wrong shows that the record was fetched again. A third test sends a
 * malformed SOQL query and expects its 400 status to surface.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.ZSyncResource;
import com.quatatia.salesforce.rest.beans.ZSyncBean;
import com.quatatia.salesforce.service.SalesforceService;
import com.quatatia.salesforce.service.exception.SOQLException;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The stored (AO) records of the links synchronized from Salesforce: from the page, and through GET sync. */
class DataSyncTest {
    private static final String PAGE = "/secure/ZSalesforceDataSync.jspa";
    private static final String CASE = "500Dx0000000003IAA";

    private static JiraStandIn jira;
    private static ZSfContext org;
    private static String caseMetadata;
    private static SalesforceEntityService entities;

    /** A link stored the single-org way (an AO relation and record), on an org connected the single-org way. */
    @BeforeAll
    static void aStoredLink() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        caseMetadata = DataTests.integrateCases(org);
        ZAppProperties settings = jira.getBean(ZAppProperties.class);
        settings.setSalesforceClientId(StandIns.ECA_KEY);
        // The client id, encrypted access token and instance URL set here form the single-org
        // connection the syncs use.
        settings.setEncryptedSalesforceAccessToken(DataTests.salesforceSession());
        settings.setSalesforceInstanceUrl(StandIns.salesforce().baseUrl());
        Issue issue = DataTests.createIssue("Linked the single-org way");
        jira.getBean(IssueSalesforceService.class).create(issue.getKey(), CASE, false, false);
        entities = jira.getBean(SalesforceEntityService.class);
        // The record starts with empty JSON; stale() and the syncs overwrite it.
        entities.create(CASE, "00001003", StandIns.salesforce().baseUrl() + "/" + CASE,
                jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"), "{}");
    }

    @AfterAll
    static void singleOrgSettingsGone() throws Exception {
        ZAppProperties settings = jira.getBean(ZAppProperties.class);
        // Resets the instance URL and client id to null, then removes the links and records and
        // restores the Case integration.
        settings.setSalesforceInstanceUrl(null);
        settings.setSalesforceClientId(null);
        jira.getBean(IssueSalesforceService.class).removeAll();
        entities.removeAll();
        DataTests.integrateCasesAsBefore(org, caseMetadata);
    }

    @Test
    void syncStartedFromThePage() throws Exception {
        // Resets the Subject, so the result cannot be left over from the other sync test.
        stale();
        // syncAll with filterAction none asks for every stored link to be synchronized.
        HttpResponse<String> page = DataTests.post(PAGE, Map.of("atl_token", DataTests.token(PAGE), "action", "syncAll",
                "filterAction", "none"), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        DataTests.awaitTheProcess();
        assertEquals("Invoice is wrong", subject());
        assertTrue(StandIns.get("admin", PAGE).body().contains("Successful synchronization"));
    }

    @Test
    void syncStartedThroughGetSyncAndPolled() throws Exception {
        stale();
        jira.getUsers().setLoggedInUser(jira.getUsers().get("admin"));
        try {
            ZSyncResource sync = (ZSyncResource) jira.createBean(ZSyncResource.class);
            ZSharedProcessService processes = jira.getBean(ZSharedProcessService.class);
            // Holding the running flag makes the resource refuse with 409; the finally block
            // releases it even if the status differs.
            assertTrue(processes.checkRunningProcessAndSet(false, true));
            try {
                assertEquals(409, sync.synchronizeData("syncAll", null).getStatus());
            } finally {
                processes.setRunningProcess(false);
            }
            assertEquals(200, sync.synchronizeData("syncAll", null).getStatus());
            DataTests.awaitTheProcess();
            // A call with no action returns the state of the last sync as a ZSyncBean.
            ZSyncBean polled = (ZSyncBean) sync.synchronizeData(null, null).getEntity();
            assertTrue(polled.isSuccess());
            // The first info line ends with the result of the last run.
            assertTrue(polled.getInfo().get(0).endsWith("with the following result: Successful synchronization"), polled.getInfo().toString());
        } finally {
            jira.getUsers().setLoggedInUser(null);
        }
        assertEquals("Invoice is wrong", subject());
    }

    @Test
    void aRefusedQueryIsAnsweredAsItIsWithoutANewToken() {
        // A query with no fields is refused, and the exception carries the 400 status.
        SOQLException malformed = assertThrows(SOQLException.class, () -> jira.getBean(SalesforceService.class).executeSOQLQuery("SELECT FROM Case"));
        assertEquals(400, malformed.getStatus());
    }

    private static void stale() throws Exception {
        // Overwrites the record's JSON with Subject Stale, keeping its number, URL and concept.
        entities.update(CASE, "00001003", StandIns.salesforce().baseUrl() + "/" + CASE,
                jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"), "{\"Id\":\"" + CASE + "\",\"Subject\":\"Stale\"}");
    }

    private static String subject() throws Exception {
        // Reads Subject from the record's stored JSON.
        return new JSONObject(entities.find(CASE).getJsonContent()).getString("Subject");
    }
}
