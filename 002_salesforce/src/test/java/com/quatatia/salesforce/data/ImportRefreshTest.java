package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** An object's records imported and refreshed into issue properties, with a CSV id filter, aborted and resumed. */
class ImportRefreshTest {
    private static final String PAGE = "/secure/ZSalesforceDataImportRefresh.jspa";
    private static final int JOB = ZSharedProcessService.ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP;
    // The stand-in's Case TEST-1 was created from (other Cases are linked too)
    private static final String CASE_1 = "500Dx0000000001IAA";

    private static JiraStandIn jira;
    private static ZSfContext org;
    private static ZSharedProcessService processes;
    private static ZIssueEntityPropertyService properties;
    private static String caseMetadata;

    @BeforeAll
    static void theLinkedIssuesExist() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        processes = jira.getBean(ZSharedProcessService.class);
        properties = jira.getBean(ZIssueEntityPropertyService.class);
        IssueManager issues = (IssueManager) jira.getHostServices().get(IssueManager.class);
        while (issues.getIssueObject("TEST-1") == null) {
            DataTests.createIssue("Linked in Salesforce");
        }
        assertEquals(10000L, issues.getIssueObject("TEST-1").getId());
        caseMetadata = DataTests.integrateCases(org);
    }

    @AfterAll
    static void caseIntegrationAsItWas() {
        DataTests.integrateCasesAsBefore(org, caseMetadata);
    }

    @Test
    void recordsOfTheCsvImportedThenAllRefreshed() throws Exception {
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        String csv = "Id,Note\n" + CASE_1 + ",first\n123,too short\n";
        String validated = DataTests.upload(PAGE, Map.of("currentCsvFilterStep", "validate"), "ImportRefresh", "cases.csv",
                csv.getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(validated.contains("Entities: 1."), validated);
        assertTrue(validated.contains("There are lines with invalid Entity Id values"), validated);
        Matcher path = Pattern.compile("name=\"cvsSourcePath\" value=\"([^\"]+)\"").matcher(validated);
        assertTrue(path.find(), validated);

        Map<String, String> job = Map.of("selectedSfOrgId", org.getOrgId(), "selectedSfObject", "Case",
                "selectedSfObjectLabel", "Case", "registeredEmails", "ops@example.com", "currentCsvFilterStep", "confirm",
                "cvsSourcePath", path.group(1));
        assertTrue(post(job, "info").contains("Entities to import / refresh: 1"));
        post(job, "sync");
        awaitTheJob();
        assertEquals("Printer on fire", linkedCase("TEST-1", CASE_1).getString("Subject"));
        assertEquals(CASE_1, properties.getCreatedFromEntityId("TEST-1"));
        // Only the Case of the CSV: the org links more Cases than that
        assertTrue(StandIns.get("admin", PAGE).body().contains("Imported: 1."));

        jira.getBean(ZJiraEntityPropertyService.class).setSfEntityProperty(10000L, CASE_1, org.getOrgId(),
                new JSONObject("{\"Subject\":\"Stale\"}"), Set.of());
        post(job, "sync");
        awaitTheJob();
        assertEquals("Printer on fire", linkedCase("TEST-1", CASE_1).getString("Subject"));
    }

    @Test
    void aStoppedJobIsAbortedOrResumed() throws Exception {
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        stoppedJob();
        String aborted = post(Map.of(), "abort");
        assertTrue(aborted.contains("Cancelled by"), aborted);
        assertNull(properties.getPropertyValue("TEST-1", key(CASE_1)));

        stoppedJob();
        assertTrue(StandIns.get("admin", PAGE).body().contains("value=\"resume\""));
        post(Map.of(), "resume");
        awaitTheJob();
        assertEquals("Printer on fire", linkedCase("TEST-1", CASE_1).getString("Subject"));
    }

    /** A job of the first Case left active by a node that stopped before it downloaded anything. */
    private static void stoppedJob() throws Exception {
        processes.start(JOB);
        processes.putParameter(JOB, "sfOrgId", org.getOrgId());
        processes.putParameter(JOB, "sfObject", "Case");
        processes.putParameter(JOB, "sfObjectLabel", "Case");
        processes.putParameter(JOB, "emails", "ops@example.com");
        processes.putParameter(JOB, "startedBy", "admin");
        processes.putParameter(JOB, "step", "Preparing environment");
        Path csv = Files.createTempFile("cases", ".csv");
        Files.writeString(csv, "Id\n" + CASE_1 + "\n");
        processes.putParameter(JOB, "cvsSourcePath", csv.toString());
        processes.setRunningProcess(false);
    }

    private static String post(Map<String, String> form, String command) throws Exception {
        Map<String, String> all = new HashMap<>(form);
        all.put("currentFormAction", command);
        HttpResponse<String> page = DataTests.post(PAGE, all, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        return URLDecoder.decode(page.body(), StandardCharsets.UTF_8);
    }

    private static String key(String entityId) {
        return "SF_ENTITY_" + entityId + "_" + org.getOrgId();
    }

    private static JSONObject linkedCase(String issueKey, String entityId) throws Exception {
        String value = properties.getPropertyValue(issueKey, key(entityId));
        assertTrue(value != null, issueKey + " has no " + key(entityId));
        return new JSONObject(value);
    }

    private static void awaitTheJob() throws InterruptedException {
        DataTests.awaitTheProcess();
        assertEquals(null, processes.getState(JOB) == ZSharedProcessService.ProcessState.MESSAGE_FAILED ? processes.getMessage(JOB) : null);
    }
}
