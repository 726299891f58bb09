/*
 * Tests the import/refresh page for Case records: records the page pulls from Salesforce end up as
 * issue properties keyed SF_ENTITY_<id>_<org>. anIssueCreatedFromACase makes one issue and, on the
 * Salesforce side, a Case, a ZIssue record for the issue and two junction rows, of which only the
 * first is flagged as the issue's origin. Each test first clears every entity property, then
 * either drives the CSV flow (validate, info, sync) or builds a stopped job by hand to abort or
 * resume it. awaitTheJob waits on the shared process and turns a failed job into an assertion that
 * shows its message.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.webwork.AdminPagesTest;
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
    /**
     * The process type both tests' jobs run under; stoppedJob writes its parameters directly.
     */
    private static final int JOB = ZSharedProcessService.ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP;

    private static JiraStandIn jira;
    private static ZSfContext org;
    private static ZSharedProcessService processes;
    private static ZIssueEntityPropertyService properties;
    /**
     * What integrateCases returned, so that AfterAll can restore the Case concept.
     */
    private static String caseMetadata;
    // A Case of this test's own, its issue created from it, and the Case linked to the issue from Salesforce
    private static String caseId;
    private static Issue issue;

    @BeforeAll
    static void anIssueCreatedFromACase() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        processes = jira.getBean(ZSharedProcessService.class);
        properties = jira.getBean(ZIssueEntityPropertyService.class);
        issue = DataTests.createIssue("Created from a Case");
        // The Case is made through Salesforce's data API, so its id is whatever the service
        // assigns.
        caseId = DataTests.salesforceRecord("Case", new JSONObject().put("Subject", "Paper jam").put("Status", "New"));
        // The ZIssue record ties the Jira issue, by key and id, to Salesforce.
        String zIssue = DataTests.salesforceRecord("zsfjira__ZIssue__c", new JSONObject().put("Name", issue.getKey())
                .put("zsfjira__JiraIssueId__c", issue.getId()).put("zsfjira__IssueId__c", issue.getId()));
        // This junction row marks the issue as created from the test's Case;
        // getCreatedFromEntityId is later checked against it.
        DataTests.salesforceRecord("zsfjira__ZIssue_SF__c", new JSONObject().put("zsfjira__ZIssue__c", zIssue)
                .put("zsfjira__Case__c", caseId).put("zsfjira__IssueCreated__c", true));
        // Another Case linked to the issue: the CSV leaves it out
        DataTests.salesforceRecord("zsfjira__ZIssue_SF__c", new JSONObject().put("zsfjira__ZIssue__c", zIssue)
                .put("zsfjira__Case__c", "500Dx0000000003IAA"));
        // Case integration comes last, once the records exist; caseIntegrationAsItWas undoes it.
        caseMetadata = DataTests.integrateCases(org);
    }

    @AfterAll
    static void caseIntegrationAsItWas() {
        DataTests.integrateCasesAsBefore(org, caseMetadata);
    }

    @Test
    void recordsOfTheCsvImportedThenAllRefreshed() throws Exception {
        // Clears every entity property so that what the job writes is the only thing found.
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        // Two data rows: the test's Case, and 123, which the page must flag as an invalid id while
        // counting one entity.
        String csv = "Id,Note\n" + caseId + ",first\n123,too short\n";
        // The validate step uploads the file under the ImportRefresh field; nothing is imported
        // yet.
        String validated = DataTests.upload(PAGE, Map.of("currentCsvFilterStep", "validate"), "ImportRefresh", "cases.csv",
                csv.getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(validated.contains("Entities: 1."), validated);
        assertTrue(validated.contains("There are lines with invalid Entity Id values"), validated);
        // The page hands back the stored CSV's path in a hidden cvsSourcePath input, which the
        // confirm step needs.
        Matcher path = Pattern.compile("name=\"cvsSourcePath\" value=\"([^\"]+)\"").matcher(validated);
        assertTrue(path.find(), validated);

        Map<String, String> job = Map.of("selectedSfOrgId", org.getOrgId(), "selectedSfObject", "Case",
                "selectedSfObjectLabel", "Case", "registeredEmails", "ops@example.com", "currentCsvFilterStep", "confirm",
                "cvsSourcePath", path.group(1));
        // info only reports how many entities the job would handle; sync then starts it.
        assertTrue(post(job, "info").contains("Entities to import / refresh: 1"));
        post(job, "sync");
        awaitTheJob();
        assertEquals("Paper jam", linkedCase().getString("Subject"));
        // Set by the junction row flagged IssueCreated.
        assertEquals(caseId, properties.getCreatedFromEntityId(issue.getKey()));
        // Only the Case of the CSV, not the issue's other Case
        assertTrue(StandIns.get("admin", PAGE).body().contains("Imported: 1."));

        // Overwrites the property with a stale Subject; the second sync must bring back the value
        // from Salesforce.
        jira.getBean(ZJiraEntityPropertyService.class).setSfEntityProperty(issue.getId(), caseId, org.getOrgId(),
                new JSONObject("{\"Subject\":\"Stale\"}"), Set.of());
        post(job, "sync");
        awaitTheJob();
        assertEquals("Paper jam", linkedCase().getString("Subject"));
    }

    @Test
    void aStoppedJobIsAbortedOrResumed() throws Exception {
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        stoppedJob();
        // abort is sent with only the command and token, since the stopped job's parameters are
        // already stored.
        String aborted = post(Map.of(), "abort");
        assertTrue(aborted.contains("Cancelled by"), aborted);
        // The job stopped before any download, so aborting leaves no property.
        assertNull(properties.getPropertyValue(issue.getKey(), key(caseId)));

        stoppedJob();
        // A stopped job makes the page offer a resume button.
        assertTrue(StandIns.get("admin", PAGE).body().contains("value=\"resume\""));
        post(Map.of(), "resume");
        awaitTheJob();
        assertEquals("Paper jam", linkedCase().getString("Subject"));
    }

    /** A job of the test's Case left active by a node that stopped before it downloaded anything. */
    private static void stoppedJob() throws Exception {
        // Starts the job, then stores the parameters a running job would hold, its step included.
        processes.start(JOB);
        processes.putParameter(JOB, "sfOrgId", org.getOrgId());
        processes.putParameter(JOB, "sfObject", "Case");
        processes.putParameter(JOB, "sfObjectLabel", "Case");
        processes.putParameter(JOB, "emails", "ops@example.com");
        processes.putParameter(JOB, "startedBy", "admin");
        processes.putParameter(JOB, "step", "Preparing environment");
        // The CSV lists only the test's Case; it is written to a temp file whose path becomes
        // cvsSourcePath.
        Path csv = Files.createTempFile("cases", ".csv");
        Files.writeString(csv, "Id\n" + caseId + "\n");
        processes.putParameter(JOB, "cvsSourcePath", csv.toString());
        // Clearing the running flag leaves the job active but not running, the state that abort
        // and resume act on.
        processes.setRunningProcess(false);
    }

    private static String post(Map<String, String> form, String command) throws Exception {
        // Copies the form because Map.of maps are immutable, then adds the command and token.
        Map<String, String> all = new HashMap<>(form);
        all.put("currentFormAction", command);
        all.put("atl_token", AdminPagesTest.token());
        HttpResponse<String> page = DataTests.post(PAGE, all, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        // The body is URL-decoded before it is returned, so a '+' in the page reads as a space.
        return URLDecoder.decode(page.body(), StandardCharsets.UTF_8);
    }

    private static String key(String entityId) {
        // The property key of an entity is SF_ENTITY_, the id, an underscore, then the org id.
        return "SF_ENTITY_" + entityId + "_" + org.getOrgId();
    }

    private static JSONObject linkedCase() throws Exception {
        String value = properties.getPropertyValue(issue.getKey(), key(caseId));
        // Fails with the missing key in the message instead of parsing a null.
        assertTrue(value != null, issue.getKey() + " has no " + key(caseId));
        return new JSONObject(value);
    }

    private static void awaitTheJob() throws InterruptedException {
        DataTests.awaitTheProcess();
        // Comparing the failure message to null puts it in the assertion output when the job ends
        // MESSAGE_FAILED; in any other state null is compared to null.
        assertEquals(null, processes.getState(JOB) == ZSharedProcessService.ProcessState.MESSAGE_FAILED ? processes.getMessage(JOB) : null);
    }
}
