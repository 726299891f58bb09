/*
 * Covers two migrations from the single-org data model. The first test stores a link as an AO
 * relation plus a record and starts the migration from the monitor page. It then checks that the
 * record becomes an issue entity property, that the issue is marked as created from the case and
 * that no AO relation remains. The second test empties the multi-org settings, writes the old keys
 * into Jira's application properties and calls the upgrade resource as admin. It expects a default
 * connection and field mapping built from those keys, and each test restores what it changed in
 * its finally block.
 */
package com.quatatia.salesforce.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.rest.internal.ZDataMigratorResource;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** Old AO links migrated to entity properties from the monitor page; the old settings through upgrade116. */
class DataMigrationTest {
    private static final String PAGE = "/secure/ZDataMigrationMonitor.jspa";
    private static final String CASE = "500Dx0000000003IAA";

    @Test
    void aoLinksMigratedToEntityPropertiesFromTheMonitor() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZSfContext org = StandIns.org();
        String caseMetadata = DataTests.integrateCases(org);
        try {
            Issue issue = DataTests.createIssue("Linked before entity properties");
            IssueSalesforceService links = jira.getBean(IssueSalesforceService.class);
            // Both tables are emptied, so the monitor counts exactly this one relation.
            links.removeAll();
            jira.getBean(SalesforceEntityService.class).removeAll();
            // The AO link pairs the issue key with the case id; the record created next carries
            // the case JSON whose Subject ends up in the property.
            links.create(issue.getKey(), CASE, true, false);
            jira.getBean(SalesforceEntityService.class).create(CASE, "00001003", "/" + CASE,
                    jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"),
                    "{\"Id\":\"" + CASE + "\",\"Subject\":\"Invoice is wrong\",\"Status\":\"Closed\"}");

            String monitor = StandIns.get("admin", PAGE).body();
            assertTrue(monitor.contains("1 issue relations to migrate"), monitor);
            HttpResponse<String> started = DataTests.post(PAGE, Map.of("currentFormAction", "migrateProperties",
                    "atl_token", DataTests.token(PAGE)), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, started.statusCode(), started.body());
            DataTests.awaitTheProcess();
            // The property key joins SF_ENTITY_, the case id and the org id.
            String migrated = jira.getBean(ZIssueEntityPropertyService.class).getPropertyValue(issue.getKey(),
                    "SF_ENTITY_" + CASE + "_" + org.getOrgId());
            assertEquals("Invoice is wrong", new JSONObject(migrated).getString("Subject"));
            assertEquals(CASE, jira.getBean(ZIssueEntityPropertyService.class).getCreatedFromEntityId(issue.getKey()));
            // The migration leaves no AO relation behind, so the monitor then reports nothing to
            // migrate.
            assertEquals(0, links.count());
            assertTrue(StandIns.get("admin", PAGE).body().contains("There is nothing to migrate."));
        } finally {
            DataTests.integrateCasesAsBefore(org, caseMetadata);
        }
    }

    @Test
    void upgrade116MakesTheOldSingleOrgSettingsTheDefaultConnection() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZSfContext org = StandIns.org();
        DataTests.dropSettingsOfGoneOrgs();
        // Exported before anything is deleted, so the finally block can restore this
        // configuration.
        File configuration = jira.getBean(ZExporterStax.class).exportConfiguration("configuration");
        ApplicationProperties settings = (ApplicationProperties) jira.getHostServices().get(ApplicationProperties.class);
        try {
            jira.getBean(ZCSalesforceSettingsService.class).deleteAll();
            jira.getBean(ZCSalesforceECAService.class).deleteAll();
            // With no connection, settings or ECA rows left, the upgrade has only the old
            // application properties to work from.
            jira.getBean(ZCSalesforceConnectionService.class).deleteAll();
            // The settings a single-org version left in Jira's application properties
            settings.setString("refresh_token", "old-refresh");
            settings.setString("access_token", "old-access");
            settings.setString("instance_url", StandIns.salesforce().baseUrl());
            // The org id appears only inside this identity URL; finding the connection by it below
            // shows that the upgrade takes it from there.
            settings.setString("id", "https://login.salesforce.com/id/" + org.getOrgId() + "/005Dx0000000001IAA");
            settings.setString("QUATATIA_ZISSUE_FIELDS_MAPPING", "{\"mappedFields\":[{\"name\":\"summary\",\"label\":\"Summary\"}]}");

            // An admin is logged in for the resource call and logged out again in the finally
            // block.
            jira.getUsers().setLoggedInUser(jira.getUsers().get("admin"));
            // 204 is the upgrade's answer with no content.
            assertEquals(204, ((ZDataMigratorResource) jira.createBean(ZDataMigratorResource.class)).upgrade().getStatus());
            ZCSalesforceConnection upgraded = jira.getBean(ZCSalesforceConnectionService.class).findByOrgId(org.getOrgId());
            assertEquals("DEFAULT", upgraded.getOrgAlias());
            assertEquals(Boolean.TRUE, upgraded.isDefaultOrg());
            assertEquals(StandIns.salesforce().baseUrl(), upgraded.getInstanceUrl());
            // The field mapping lands in the settings of the default org, whose mapped fields now
            // include summary.
            assertTrue(jira.getBean(ZCSalesforceSettingsService.class).findBySf(jira.getBean(ZSfContextService.class)
                    .getSfContextForDefaultOrg()).getMappedFields().contains("summary"));
        } finally {
            jira.getUsers().setLoggedInUser(null);
            for (String key : new String[] {"refresh_token", "access_token", "instance_url", "id", "QUATATIA_ZISSUE_FIELDS_MAPPING"}) {
                // Setting each key to null removes the old single-org settings for later tests.
                settings.setString(key, null);
            }
            jira.getBean(ZImporter.class).importConfiguration(configuration);
            // The running flag is cleared, so later tests can start processes.
            jira.getBean(ZSharedProcessService.class).setRunningProcess(false);
        }
    }
}
