/*
 * Runs a CSV import of case links end to end. It uploads CSVs to the import page for validation,
 * imports the valid one and waits for the background process. It then checks the stored link, the
 * page's summary and the downloadable report. Validation answers with the path of the stored CSV
 * in a hidden field, which the import request must send back. The finally block resets the
 * instance URL, removes all links and restores the earlier Case integration, so later tests see
 * the state from before.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** A CSV of case links validated, imported into the issues' links, and its report downloaded. */
class CsvImportTest {
    private static final String PAGE = "/secure/ZSalesforceDataImport.jspa";
    private static final String CASE = "500Dx0000000003IAA";

    @Test
    void csvOfCaseLinksValidatedImportedAndReported() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZSfContext org = StandIns.org();
        // Keeps the earlier Case metadata, which is handed back in the finally block.
        String caseMetadata = DataTests.integrateCases(org);
        // The legacy importer builds a record's URL on the single-org instance
        jira.getBean(ZAppProperties.class).setSalesforceInstanceUrl(StandIns.salesforce().baseUrl());
        try {
            Issue issue = DataTests.createIssue("Linked by a CSV");
            String token = DataTests.token(PAGE);
            // The header row lacks CASENUMBER, so validation reports it.
            String missing = validate(token, "CASEID,ISSUEKEY\n" + CASE + "," + issue.getKey() + "\n");
            assertTrue(missing.contains("Header is missing: [CASENUMBER]."), missing);

            // Two rows for the same case: one for the created issue and one for NOPE-1, which does
            // not exist, so one of the two is imported.
            String valid = validate(token, "CASENUMBER,CASEID,ISSUEKEY,ISSUEWASCREATED\n00001003," + CASE + "," + issue.getKey()
                    + ",true\n00001003," + CASE + ",NOPE-1,false\n");
            // Captures the value of the hidden pathname input, which names the validated file for
            // the import request.
            Matcher pathname = Pattern.compile("name=\"pathname\" value=\"([^\"]+)\"").matcher(valid);
            assertTrue(pathname.find(), valid);
            HttpResponse<String> imported = DataTests.post(PAGE, Map.of("atl_token", token, "actionForm", "toImport",
                    "pathname", pathname.group(1)), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, imported.statusCode(), imported.body());
            DataTests.awaitTheProcess();
            assertNotNull(jira.getBean(IssueSalesforceService.class).find(issue.getKey(), CASE));

            assertTrue(StandIns.get("admin", PAGE).body().contains("1 of 2 imported."));
            // The token goes in the query string, and the form is empty.
            HttpResponse<String> report = DataTests.post("/plugins/servlet/downloadImportReportCSVFile?atl_token=" + token, Map.of(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("attachment; filename=CsvImportReport.csv", report.headers().firstValue("Content-Disposition").orElse(""));
            // The report row holds the case id, the issue key, the ISSUEWASCREATED value and
            // Success.
            assertTrue(report.body().contains(CASE + "," + issue.getKey() + ",true,Success"), report.body());
            assertTrue(report.body().contains("Issue NOPE-1 doesn't exist in JIRA"), report.body());
        } finally {
            jira.getBean(ZAppProperties.class).setSalesforceInstanceUrl(null);
            jira.getBean(IssueSalesforceService.class).removeAll();
            DataTests.integrateCasesAsBefore(org, caseMetadata);
        }
    }

    private static String validate(String token, String csv) throws Exception {
        HttpResponse<String> page = DataTests.upload(PAGE, Map.of("atl_token", token, "actionForm", "toValidate"), "Import",
                "links.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }
}
