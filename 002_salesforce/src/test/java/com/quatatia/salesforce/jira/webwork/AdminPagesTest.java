package com.quatatia.salesforce.jira.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The admin pages as the admin drives them: forms posted to the actions, the views read back. */
public class AdminPagesTest {
    private static final String FORM = "application/x-www-form-urlencoded";
    private final JiraStandIn jira = StandIns.jira();

    @Test
    void theAdminPageListsThePluginsItemsWhoseConditionsPass() throws Exception {
        String page = StandIns.get("admin", "/secure/admin/AdminSummary.jspa").body();
        assertTrue(page.contains("/secure/ZGeneralConfiguration.jspa"), page);
        // The issue property service is there; the old issue links only while some are stored.
        assertTrue(page.contains("quatatia-sf-entity-properties"), page);
        assertEquals(jira.getBean(IssueSalesforceService.class).count() > 0, page.contains("quatatia-sf-data-migration"), page);
        assertEquals(403, StandIns.get("user", "/secure/admin/AdminSummary.jspa").statusCode());
        assertEquals(403, StandIns.get("user", "/secure/ZGeneralConfiguration.jspa").statusCode());
    }

    @Test
    void caseTabSettingsAreEditedAndSavedWithoutGroupsTheAdminIsNotIn() throws Exception {
        assertEquals(403, StandIns.get("admin", "/secure/ZEditCaseTabsConfig.jspa").statusCode());
        String form = StandIns.get("admin", "/secure/ZEditCaseTabsConfig.jspa?atl_token=" + token()).body();
        assertTrue(form.contains("jira-administrators, jira-users"), form);

        HttpResponse<String> saved = post("/secure/ZEditCaseTabsConfig.jspa", "atl_token=" + token()
                + "&actionForm=save&displaySalesforceCommentsTab=true&displaySalesforceFeedsTab=true"
                + "&allowDisplayCaseTabs=jira-users,sales&displaySalesforceCommentsByStatus=Published");
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElseThrow().endsWith("ZTabsConfiguration.jspa"));

        String page = StandIns.get("admin", "/secure/ZTabsConfiguration.jspa").body();
        assertTrue(page.contains("id=\"allowDisplayCaseTabs\">jira-users</td>"), page);
        assertTrue(page.contains("id=\"displaySalesforceCommentsTab\">true"), page);
        assertTrue(page.contains("id=\"displaySalesforceAttachmentsTab\">false"), page);
        assertTrue(page.contains("id=\"displaySalesforceCommentsByStatus\">Published"), page);
    }

    @Test
    void chatterEventTypesAreChosenSavedAndReadBack() throws Exception {
        String page = StandIns.get("admin", "/secure/ZChatterEventsConfiguration!default.jspa").body();
        assertTrue(page.contains("ISSUE_COMMENTED"), page);

        String saved = post("/secure/ZChatterEventsConfiguration.jspa", "atl_token=" + token() + "&actionForm=save"
                + "&event_6=ISSUE_COMMENTED&event_6=on&event_6=6&event_3=ISSUE_ASSIGNED&event_3=off&event_3=3").body();
        assertTrue(saved.contains("Values Saved"), saved);
        assertTrue(jira.getBean(ChatterEventService.class).getEventByKey(6L).getChecked());
        assertFalse(jira.getBean(ChatterEventService.class).getEventByKey(3L).getChecked());

        page = StandIns.get("admin", "/secure/ZChatterEventsConfiguration!default.jspa").body();
        assertTrue(page.matches("(?s).*<option value=\"on\" selected>Posted to Chatter</option>\\s*<option value=\"off\" >Not posted"
                + "</option></select>\\s*<input type=\"hidden\" name=\"event_6\".*"), page);
    }

    @Test
    void thePluginsEventTypesAreCreatedAndEnabled() throws Exception {
        String page = post("/secure/ZEventsConfiguration.jspa", "atl_token=" + token() + "&actionForm=save&zAgileEventsCheck=true").body();
        assertTrue(page.contains("Values Saved") && page.contains("<span id=\"status\">Active</span>"), page);
        for (String event : new String[] {"QUATATIA_SF_ENTITY_LINKED", "QUATATIA_SF_ENTITY_UNLINKED", "QUATATIA_SF_ENTITY_UPDATED"}) {
            assertTrue(jira.getData().eventTypes.isEventTypeExists(event), event);
        }
        assertFalse(page.contains("Not created"), page);
    }

    @Test
    void stuckFlagsAreResetAndNoneSelectedWarns() throws Exception {
        ZAppProperties properties = jira.getBean(ZAppProperties.class);
        ZSfContext org = StandIns.org();
        properties.setRunningProcess(true);
        properties.setExistsNotifier(org, true);
        assertTrue(StandIns.get("admin", "/secure/ZRestoreFlags.jspa").body().contains("<td class=\"current\">true</td>"));

        // The page's script sends the ticked flags as one list of KEY:newValue pairs.
        String notifier = "ZC_EXISTS_NOTIFIER_" + org.getOrgId();
        HttpResponse<String> reset = post("/secure/ZRestoreFlags.jspa",
                "actionForm=reset&selectedKeysAndValues=ZC_RUNNING_PROCESS:false," + notifier + ":false");
        assertEquals(302, reset.statusCode());
        assertFalse(properties.isRunningProcess());
        assertFalse(properties.isExistsNotifier(org));
        String location = reset.headers().firstValue("Location").orElseThrow();
        assertTrue(StandIns.get("admin", location.substring(location.indexOf("/secure/"))).body().contains("were successful reset."));

        HttpResponse<String> none = post("/secure/ZRestoreFlags.jspa", "actionForm=reset");
        location = none.headers().firstValue("Location").orElseThrow();
        assertTrue(StandIns.get("admin", location.substring(location.indexOf("/secure/"))).body()
                .contains("<p id=\"warning\" class=\"warning\">You must select at least one Key name.</p>"));
    }

    @Test
    void theSynchronizationDelayIsSavedAndAnInvalidOneRefused() throws Exception {
        assertEquals(302, post("/secure/ZJiraDataSynchronization.jspa", "actionForm=save&jiraSyncNotificationIntervalDelay=7").statusCode());
        assertEquals(7, jira.getBean(ZAppProperties.class).getJiraSyncNotificationIntervalDelay());

        String refused = post("/secure/ZJiraDataSynchronization.jspa", "actionForm=save&jiraSyncNotificationIntervalDelay=-1").body();
        assertTrue(refused.contains("The entered value can't be empty and must be greater than or equal to 0"), refused);
        assertEquals(7, jira.getBean(ZAppProperties.class).getJiraSyncNotificationIntervalDelay());
    }

    /** The admin's XSRF token, as the case tabs page links it. */
    public static String token() throws Exception {
        Matcher token = Pattern.compile("atl_token=([\\w-]+)").matcher(StandIns.get("admin", "/secure/ZTabsConfiguration.jspa").body());
        assertTrue(token.find());
        return token.group(1);
    }

    static HttpResponse<String> post(String path, String form) throws Exception {
        return StandIns.send("admin", "POST", path, FORM, form);
    }
}
