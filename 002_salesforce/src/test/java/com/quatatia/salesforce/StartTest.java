package com.quatatia.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;
import standin.jira.PluginDescriptor.Module;

class StartTest {

    @Test
    void startBuildsTheAoServicesAndTablesOfTheDescriptorAndRunsUpgradeTask001Once() throws Exception {
        JiraStandIn jira = StandIns.jira();
        // Only components whose class lies in the ao package are checked; the emptiness check
        // below stops the loop from passing when none match.
        List<Module> aoServices = jira.getDescriptor().modules("component").stream()
                .filter(component -> component.className().startsWith("com.quatatia.salesforce.ao.")).toList();
        assertFalse(aoServices.isEmpty());
        for (Module service : aoServices) {
            // Each bean under a module key must be an instance of the class its descriptor names;
            // the key is the failure message.
            assertTrue(jira.loadClass(service.className()).isInstance(jira.getContext().getBean(service.key())), service.key());
        }

        Set<String> tables = new HashSet<>();
        try (Connection connection = DriverManager.getConnection(jira.getDatabaseUrl(), "sa", "");
             ResultSet found = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (found.next()) {
                // Names are lower-cased before the containsAll check, since the database may
                // report them in upper case.
                tables.add(found.getString("TABLE_NAME").toLowerCase());
            }
        }
        assertTrue(tables.containsAll(List.of("zchatter_event", "zissueevent", "zissue_sf", "zjira_sf_comment",
                "zreport_config", "zreport_data", "zsf_concept", "zsf_context", "zsalesforce", "zsf_concept_diff",
                "zsharedprocess", "zc_app_property", "zc_relationship", "zc_sf_connection", "zc_sf_eca",
                "zc_sf_settings", "zcrypto")), tables::toString);

        // UpgradeTask001 ran on the fresh home and brought the model to version 1; a second start runs it no more.
        assertEquals("1", jira.getPluginSetting("ao.model.version"));
        assertEquals(List.of(), jira.upgradeActiveObjects());
    }

    @Test
    void unknownActionAndRestPathAnswer404() throws Exception {
        assertEquals(404, StandIns.get("admin", "/secure/ZNoSuchAction.jspa").statusCode());
        assertEquals(404, StandIns.get("admin", "/rest/quatatia-sf/1.0/no/such/path").statusCode());
    }
}
