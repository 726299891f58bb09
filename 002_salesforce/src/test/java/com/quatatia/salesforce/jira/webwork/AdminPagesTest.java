/*
 * Drives the plugin's admin pages over HTTP, as the admin and as a plain user, by posting forms to
 * the webwork actions and then checking both the rendered pages and the beans those actions write
 * to. post sends each form as the admin, and token scrapes the admin's XSRF token so that posts
 * needing atl_token carry a current one. Most tests read a property before changing it and write
 * it back at the end, because the changes land in the Jira's own beans. Work that the plugin
 * finishes in the background, such as sending issues to Salesforce, is awaited by polling with
 * short sleeps.
 */
package com.quatatia.salesforce.jira.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZEventService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.SfObjectActionsService;
import java.net.http.HttpResponse;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The admin pages as the admin drives them: forms posted to the actions, the views read back. */
public class AdminPagesTest {
    /**
     * Content type of every form that post sends.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * The Jira whose beans the tests read, set and restore directly, without going through the
     * pages.
     */
    private final JiraStandIn jira = StandIns.jira();

    @Test
    void theAdminPageListsThePluginsItemsWhoseConditionsPass() throws Exception {
        String page = StandIns.get("admin", "/secure/admin/AdminSummary.jspa").body();
        assertTrue(page.contains("/secure/ZGeneralConfiguration.jspa"), page);
        // The issue property service is there; the old issue links only while some are stored.
        assertTrue(page.contains("quatatia-sf-entity-properties"), page);
        // The data migration item must be present exactly when IssueSalesforceService holds at
        // least one stored link, so the test compares the two booleans and passes either way.
        assertEquals(jira.getBean(IssueSalesforceService.class).count() > 0, page.contains("quatatia-sf-data-migration"), page);
        // A user without admin rights gets 403 both on the admin summary and on the plugin's own
        // configuration action.
        assertEquals(403, StandIns.get("user", "/secure/admin/AdminSummary.jspa").statusCode());
        assertEquals(403, StandIns.get("user", "/secure/ZGeneralConfiguration.jspa").statusCode());
    }

    @Test
    void caseTabSettingsAreEditedAndSavedWithoutGroupsTheAdminIsNotIn() throws Exception {
        // Without atl_token the edit action answers 403; with the token from token() it renders
        // the form.
        assertEquals(403, StandIns.get("admin", "/secure/ZEditCaseTabsConfig.jspa").statusCode());
        String form = StandIns.get("admin", "/secure/ZEditCaseTabsConfig.jspa?atl_token=" + token()).body();
        assertTrue(form.contains("jira-administrators, jira-users"), form);

        String status = jira.getBean(ZAppProperties.class).getDisplaySfCommentsByStatus();
        // The post asks for the groups jira-users and sales, but the view then shows only
        // jira-users, so groups the admin is not in are dropped on save. The attachments tab is
        // not sent, so it reads back false.
        HttpResponse<String> saved = post("/secure/ZEditCaseTabsConfig.jspa", "atl_token=" + token()
                + "&actionForm=save&displaySalesforceCommentsTab=true&displaySalesforceFeedsTab=true"
                + "&allowDisplayCaseTabs=jira-users,sales&displaySalesforceCommentsByStatus=Published");
        // A successful save answers with a 302 redirect to the tabs view instead of rendering a
        // page.
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElseThrow().endsWith("ZTabsConfiguration.jspa"));

        String page = StandIns.get("admin", "/secure/ZTabsConfiguration.jspa").body();
        assertTrue(page.contains("id=\"allowDisplayCaseTabs\">jira-users</td>"), page);
        assertTrue(page.contains("id=\"displaySalesforceCommentsTab\">true"), page);
        assertTrue(page.contains("id=\"displaySalesforceAttachmentsTab\">false"), page);
        assertTrue(page.contains("id=\"displaySalesforceCommentsByStatus\">Published"), page);
        jira.getBean(ZAppProperties.class).setDisplaySfCommentsByStatus(status);
    }

    @Test
    void chatterEventTypesAreChosenSavedAndReadBack() throws Exception {
        // The !default command renders the list of event types without saving anything.
        String page = StandIns.get("admin", "/secure/ZChatterEventsConfiguration!default.jspa").body();
        assertTrue(page.contains("ISSUE_COMMENTED"), page);

        // Each event_N parameter is sent three times, in the order name, on/off and id. Event 11
        // goes on and event 12 off, which lookups by the keys 11 and 12 then confirm.
        String saved = post("/secure/ZChatterEventsConfiguration.jspa", "atl_token=" + token() + "&actionForm=save"
                + "&event_11=ISSUE_WORKSTARTED&event_11=on&event_11=11&event_12=ISSUE_WORKSTOPPED&event_12=off&event_12=12").body();
        assertTrue(saved.contains("Values Saved"), saved);
        assertTrue(jira.getBean(ChatterEventService.class).getEventByKey(11L).getChecked());
        assertFalse(jira.getBean(ChatterEventService.class).getEventByKey(12L).getChecked());

        // The page is reloaded so the saved state is checked in the view: option "on" is selected
        // for event 11 and is followed by its hidden input.
        page = StandIns.get("admin", "/secure/ZChatterEventsConfiguration!default.jspa").body();
        assertTrue(page.matches("(?s).*<option value=\"on\" selected>Posted to Chatter</option>\\s*<option value=\"off\" >Not posted"
                + "</option></select>\\s*<input type=\"hidden\" name=\"event_11\".*"), page);
    }

    @Test
    void thePluginsEventTypesAreCreatedAndEnabled() throws Exception {
        // Read first so the dispatch setting can be put back after the post turns it on.
        boolean dispatching = jira.getBean(ZEventService.class).arezAgileEventsEnabled();
        String page = post("/secure/ZEventsConfiguration.jspa", "atl_token=" + token() + "&actionForm=save&zAgileEventsCheck=true").body();
        assertTrue(page.contains("Values Saved") && page.contains("<span id=\"status\">Active</span>"), page);
        // Saving creates all three event types in Jira's event type registry, so the page no
        // longer shows any as "Not created".
        for (String event : new String[] {"QUATATIA_SF_ENTITY_LINKED", "QUATATIA_SF_ENTITY_UNLINKED", "QUATATIA_SF_ENTITY_UPDATED"}) {
            assertTrue(jira.getData().eventTypes.isEventTypeExists(event), event);
        }
        assertFalse(page.contains("Not created"), page);
        jira.getBean(ZEventService.class).setDispatchzAgileEvents(dispatching);
    }

    @Test
    void stuckFlagsAreResetAndNoneSelectedWarns() throws Exception {
        ZAppProperties properties = jira.getBean(ZAppProperties.class);
        ZSfContext org = StandIns.org();
        boolean running = properties.isRunningProcess(), notifying = properties.isExistsNotifier(org);
        // Both flags are forced to true so the page lists them as currently true and there is
        // something to reset.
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
        // The part of Location from "/secure/" on is the path that StandIns.get takes, whatever
        // comes before it.
        String location = reset.headers().firstValue("Location").orElseThrow();
        assertTrue(StandIns.get("admin", location.substring(location.indexOf("/secure/"))).body().contains("were successful reset."));

        // With no selectedKeysAndValues the action still redirects, but the page it leads to
        // carries the warning and nothing is reset.
        HttpResponse<String> none = post("/secure/ZRestoreFlags.jspa", "actionForm=reset");
        location = none.headers().firstValue("Location").orElseThrow();
        assertTrue(StandIns.get("admin", location.substring(location.indexOf("/secure/"))).body()
                .contains("<p id=\"warning\" class=\"warning\">You must select at least one Key name.</p>"));
        properties.setRunningProcess(running);
        properties.setExistsNotifier(org, notifying);
    }

    @Test
    void aProjectsLinkedIssuesAreResentToSalesforceAfterAskingAndConfirming() throws Exception {
        ZSfContext org = StandIns.org();
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        // Creates an issue in project TEST with issue type 10000 through Jira's IssueService,
        // passing null for the user.
        Issue issue = issues.create(null, issues.validateCreate(null, issues.newIssueInputParameters()
                .setProjectId(jira.getData().projects.getProjectObjByKey("TEST").getId()).setIssueTypeId("10000")
                .setSummary("Printer on fire"))).getIssue();
        SfObjectActionsService actions = jira.getBean(SfObjectActionsService.class);
        // Linking queues issue events; the loop waits up to 150 × 100 ms, about 15 s, for the
        // org's queue to empty.
        actions.linkObjects(org, String.valueOf(issue.getId()), Set.of("500Dx0000000001IAA"));
        IssueEventEntityService queue = jira.getBean(IssueEventEntityService.class);
        for (int wait = 0; wait < 150 && queue.count(org) > 0; wait++) {
            Thread.sleep(100);
        }
        // The record's LastUpdate after the first send; a resend has to change it.
        String before = awaitZIssue(issue.getId(), null);
        String project = "syncProjectKey=TEST&syncProjectId=" + issue.getProjectObject().getId();
        assertTrue(StandIns.get("admin", "/secure/ZJiraDataSynchronization.jspa").body().contains("<td>Test (TEST)</td>"));

        // askConfirm only renders a confirm form that states how many linked issues will go;
        // nothing is sent until the sync post.
        String asked = post("/secure/ZJiraDataSynchronization.jspa", "atl_token=" + token() + "&actionSyncForm=askConfirm&" + project).body();
        assertTrue(asked.matches("(?s).*<form id=\"confirm\".*<p>\\d+ linked issues of TEST will be sent to Salesforce.*"), asked);
        // The sync post redirects and queues the project's issues. awaitZIssue then waits until
        // LastUpdate differs from before, which shows the issue was sent again.
        assertEquals(302, post("/secure/ZJiraDataSynchronization.jspa", "atl_token=" + token() + "&actionSyncForm=sync&" + project).statusCode());
        awaitZIssue(issue.getId(), before);

        // Abort leaves no queued entries whose source starts with SRC-PROJECT-KEY-SYNC-, and the
        // page loses its in-progress marker.
        assertEquals(302, post("/secure/ZJiraDataSynchronization.jspa", "atl_token=" + token() + "&actionSyncForm=abort").statusCode());
        assertEquals(0, queue.countBySource("SRC-PROJECT-KEY-SYNC-"));
        assertFalse(StandIns.get("admin", "/secure/ZJiraDataSynchronization.jspa").body().contains("id=\"in-progress\""));
        actions.unlinkObjects(org, String.valueOf(issue.getId()), Set.of("500Dx0000000001IAA"));
    }

    /** The last update the issue's record in Salesforce holds, once it differs from the one given. */
    private static String awaitZIssue(long issueId, String last) throws Exception {
        // Checks the zsfjira__ZIssue__c records every 100 ms, up to 150 times, matching on
        // JiraIssueId. A null last accepts any value found, while a given last waits for a
        // different one. If none appears in time, the method throws AssertionError.
        for (int wait = 0; wait < 150; wait++) {
            String update = StandIns.salesforce().records("zsfjira__ZIssue__c").stream()
                    .filter(record -> record.optLong("zsfjira__JiraIssueId__c") == issueId).findFirst()
                    .map(record -> record.optString("zsfjira__LastUpdate__c")).orElse(null);
            if (update != null && !update.equals(last)) {
                return update;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the issue " + issueId + " was not sent to Salesforce");
    }

    @Test
    void theSynchronizationDelayIsSavedAndAnInvalidOneRefused() throws Exception {
        long delay = jira.getBean(ZAppProperties.class).getJiraSyncNotificationIntervalDelay();
        // A valid delay of 7 makes the action redirect with 302 and store 7.
        assertEquals(302, post("/secure/ZJiraDataSynchronization.jspa", "atl_token=" + token() + "&actionForm=save&jiraSyncNotificationIntervalDelay=7").statusCode());
        assertEquals(7, jira.getBean(ZAppProperties.class).getJiraSyncNotificationIntervalDelay());

        // -1 is refused: the action renders the page with the error message, and the stored value
        // stays 7.
        String refused = post("/secure/ZJiraDataSynchronization.jspa", "atl_token=" + token() + "&actionForm=save&jiraSyncNotificationIntervalDelay=-1").body();
        assertTrue(refused.contains("The entered value can't be empty and must be greater than or equal to 0"), refused);
        assertEquals(7, jira.getBean(ZAppProperties.class).getJiraSyncNotificationIntervalDelay());
        jira.getBean(ZAppProperties.class).setJiraSyncNotificationIntervalDelay(delay);
    }

    /** The admin's XSRF token, as the case tabs page links it. */
    public static String token() throws Exception {
        // Takes the first atl_token= value on the tabs page. [\w-]+ stops at the first character
        // that is not a letter, digit, underscore or hyphen, such as an ampersand or a quote.
        Matcher token = Pattern.compile("atl_token=([\\w-]+)").matcher(StandIns.get("admin", "/secure/ZTabsConfiguration.jspa").body());
        assertTrue(token.find());
        return token.group(1);
    }

    /**
     * The body goes out as given, so the callers' values must already be form-encoded.
     */
    static HttpResponse<String> post(String path, String form) throws Exception {
        return StandIns.send("admin", "POST", path, FORM, form);
    }
}
