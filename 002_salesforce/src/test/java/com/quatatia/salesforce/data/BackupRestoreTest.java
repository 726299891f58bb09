/*
 * Tests backup and restore end to end through the plug-in's data management page and backup
 * servlet on a running Jira. A setup run once before all tests gives two issues a Salesforce
 * entity property for the same case, one of them in a project created for the purpose. The static
 * fields hold the Jira, org, issues and process service that every test shares. The first test
 * downloads the zip, empties the plug-in and restores data and configuration from an upload. The
 * second stores the zip in the export folder and restores data from the import folder, and the
 * third holds the shared process lock and expects both actions refused.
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
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** Backup to a download and to the export folder; restore from an upload and from the import folder. */
class BackupRestoreTest {
    private static final String PAGE = "/secure/ZSalesforceDataManagement.jspa";
    /**
     * The case linked to both issues; it is also part of the property key read by linkedCase.
     */
    private static final String CASE = "500Dx0000001AAAIA2";

    private static JiraStandIn jira;
    private static ZSfContext org;
    private static Issue issue;
    private static Issue gone;
    private static ZSharedProcessService processes;

    @BeforeAll
    static void linkAnIssue() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        DataTests.dropSettingsOfGoneOrgs();
        processes = jira.getBean(ZSharedProcessService.class);
        ZJiraEntityPropertyService properties = jira.getBean(ZJiraEntityPropertyService.class);
        issue = DataTests.createIssue("Backed up");
        // Stores the case's JSON as the issue's entity property for this org, with Subject
        // Printer, the value linkedCase checks after each restore.
        properties.setSfEntityProperty(issue.getId(), CASE, org.getOrgId(), new JSONObject("{\"Subject\":\"Printer\"}"), Set.of());
        // Also records that the issue was created from the case, which the upload restore is
        // checked to bring back.
        properties.setCreatedFromProperty(issue.getId(), CASE);
        // Backed up first, as the backup goes from the highest issue id down
        jira.getData().projects.addProject("BAK", "Backup");
        gone = DataTests.createIssue("Deleted after the backup", "BAK");
        // The same case linked to the second issue. The first test deletes that issue before
        // restoring, so the restore meets a link whose issue no longer exists.
        properties.setSfEntityProperty(gone.getId(), CASE, org.getOrgId(), new JSONObject("{\"Subject\":\"Printer\"}"), Set.of());
    }

    @Test
    void backupDownloadedThenRestoredWithItsConfigurationIntoAnEmptiedPlugin() throws Exception {
        String token = DataTests.token(PAGE);
        // With download=true the servlet answers 200 with the zip in the body; without it, as in
        // the second test, it redirects instead.
        HttpResponse<byte[]> download = DataTests.post("/plugins/servlet/showDatabaseBundleFile",
                Map.of("atl_token", token, "download", "true"), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());
        Map<String, String> entries = unzip(download.body());
        // Exactly two entries: the entities file, which lists the issue key, and the configuration
        // file, which contains the org id.
        assertEquals(Set.of("SalesforceJIRA_Entities.xml", "SalesforceJIRA_Configuration.xml"), entries.keySet());
        assertTrue(entries.get("SalesforceJIRA_Entities.xml").contains("issueKey=\"" + issue.getKey() + "\""));
        assertTrue(entries.get("SalesforceJIRA_Configuration.xml").contains(org.getOrgId()));
        // The configuration holds the org's tokens: on its way to the zip it is for the plug-in's own user alone
        File configuration = jira.getBean(ZExporterStax.class).exportConfiguration("configuration");
        // Checked on a separately exported configuration file, which must be readable and writable
        // by its owner only.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(configuration.toPath()));
        configuration.delete();

        // Emptied first, so the delete queues nothing for a connection that the restore stores anew
        emptyThePlugin();
        // Deleted after the backup was taken, so the zip still holds its link while the issue is
        // gone.
        jira.getData().issues.delete(gone);
        // importDataAndConfig restores the connection as well as the links, both of which
        // emptyThePlugin removed.
        HttpResponse<String> restore = DataTests.upload(PAGE, Map.of("atl_token", token, "action", "importUpload",
                "actionRadioButton", "importDataAndConfig"), "ImportBackup", "backup.zip", download.body());
        // The body serves as the failure message, so a refused upload shows the page it returned.
        assertEquals(200, restore.statusCode(), restore.body());
        awaitTheRestore();
        assertEquals(org.getOrgAlias(), jira.getBean(ZCSalesforceConnectionService.class).findByOrgId(org.getOrgId()).getOrgAlias());
        assertEquals("Printer", linkedCase().getString("Subject"));
        assertEquals(CASE, jira.getBean(ZIssueEntityPropertyService.class).getCreatedFromEntityId(issue.getKey()));
    }

    @Test
    void backupStoredInTheExportFolderThenRestoredFromTheImportFolder() throws Exception {
        String token = DataTests.token(PAGE);
        HttpResponse<String> stored = DataTests.post("/plugins/servlet/showDatabaseBundleFile", Map.of("atl_token", token),
                HttpResponse.BodyHandlers.ofString());
        // Without download the servlet stores the zip and redirects with 302. The Location carries
        // a message that names the zip path.
        assertEquals(302, stored.statusCode());
        String message = URLDecoder.decode(stored.headers().firstValue("Location").orElseThrow(), StandardCharsets.UTF_8);
        // The path follows the text "backed up to: ", whose 14 characters are skipped.
        Path zip = Path.of(message.substring(message.indexOf("backed up to: ") + 14));
        // Both sides are resolved to real paths, so links or relative segments in the home path do
        // not fail the comparison.
        assertEquals(jira.getHome().resolve("export").toRealPath(), zip.getParent().toRealPath());

        // The import action names the file without its .zip ending, hence fileName restored below.
        Files.copy(zip, jira.getHome().resolve("import/restored.zip"));
        // Only the properties are removed; the connection is left in place, as importData is
        // chosen rather than importDataAndConfig.
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        HttpResponse<String> restore = DataTests.post(PAGE, Map.of("atl_token", token, "action", "importBackup",
                "fileName", "restored", "actionRadioButton", "importData"), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, restore.statusCode());
        awaitTheRestore();
        assertEquals("Printer", linkedCase().getString("Subject"));
    }

    @Test
    void anotherRunningProcessBlocksBackupAndRestore() throws Exception {
        String token = DataTests.token(PAGE);
        // Claims the shared running flag first; the assertion requires that the claim succeeds.
        assertTrue(processes.checkRunningProcessAndSet(false, true));
        // With an entity property removal registered as running, the backup redirects with an
        // error. The page also shows a Remove Data link instead of its form.
        processes.start(ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP, ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP);
        try {
            HttpResponse<String> backup = DataTests.post("/plugins/servlet/showDatabaseBundleFile", Map.of("atl_token", token),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(backup.headers().firstValue("Location").orElseThrow().contains("errorMsg=Can't Backup Data. Another process"));
            String page = StandIns.get("admin", PAGE).body();
            assertTrue(page.contains("href=\"" + jira.getBaseUrl() + "/secure/ZSalesforceRemoveData.jspa\">Remove Data</a>"), page);
            // With no form on the page, no atl_token is found.
            assertNull(DataTests.token(PAGE));
        } finally {
            // Finishes, releases and clears the flag in this order, so later tests start with no
            // process running; a failing assertion above still reaches these calls.
            processes.finish(ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP);
            processes.release(ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP);
            processes.setRunningProcess(false);
        }
    }

    private static void emptyThePlugin() {
        jira.getBean(ZJiraEntityPropertyService.class).removeAllQuataTiaEntityProperties();
        jira.getBean(ZCSalesforceSettingsService.class).deleteAll();
        jira.getBean(ZCSalesforceECAService.class).deleteAll();
        jira.getBean(ZCSalesforceConnectionService.class).deleteAll();
        assertNull(jira.getBean(ZCSalesforceConnectionService.class).findByOrgId(org.getOrgId()));
    }

    private static JSONObject linkedCase() throws Exception {
        // For example SF_ENTITY_500Dx0000001AAAIA2_ followed by the org id.
        String key = "SF_ENTITY_" + CASE + "_" + org.getOrgId();
        String value = jira.getBean(ZIssueEntityPropertyService.class).getPropertyValue(issue.getKey(), key);
        assertNotNull(value, key);
        return new JSONObject(value);
    }

    private static void awaitTheRestore() throws InterruptedException {
        DataTests.awaitTheProcess();
        // Slot 0 must show success; otherwise its message becomes the failure text.
        assertEquals(ZSharedProcessService.ProcessState.MESSAGE_SUCCESS, processes.getState(0), processes.getMessage(0));
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read to its end as UTF-8 text; a repeated entry name would keep only
            // the last.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
