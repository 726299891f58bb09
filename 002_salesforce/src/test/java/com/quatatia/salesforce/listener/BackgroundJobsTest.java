/*
 * Exercises the plug-in's event listeners, the Salesforce notifier and its async jobs end to end.
 * Each test changes issues or projects by POSTing to "/standin/..." endpoints of the shared Jira.
 * It then polls Salesforce records, the plug-in's event queue, the activity stream or the mail
 * folder until the expected effect shows. Setup connects the shared org, shortens the notification
 * interval and delays, and registers every event type in ZEventServiceImpl.QUATATIA_EVENTS so the
 * plug-in dispatches them. Static fields hold the Jira, Salesforce, org and entity-property
 * service for all tests, and await polls up to 150 times, 100 ms apart, before asserting.
 */
package com.quatatia.salesforce.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.CryptoService;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceAuthenticationService;
import com.quatatia.salesforce.jira.service.ZEventService;
import com.quatatia.salesforce.jira.service.ZEventServiceImpl;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.NotifierService;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.SfObjectActionsService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;
import standin.salesforce.SalesforceStandIn;

/** The listeners, the notifier and the async jobs, driven through the Jira stand-in's issue and project endpoints. */
public class BackgroundJobsTest {
    /**
     * These three case record IDs are served on the Salesforce side. Comment tags refer to CASE_2
     * and CASE_3 by their case numbers 00001002 and 00001003, as the link assertions below show.
     */
    private static final String CASE_1 = "500Dx0000000001IAA";
    private static final String CASE_2 = "500Dx0000000002IAA";
    private static final String CASE_3 = "500Dx0000000003IAA";
    /** The project of this test's issues, so that other tests' searches of project TEST don't meet them. */
    private static final String PROJECT = "BG";

    /**
     * These are set once in connect and shared by every test. Each test leaves the org connected
     * and its mapping in place for the others.
     */
    private static JiraStandIn jira;
    private static SalesforceStandIn salesforce;
    private static ZSfContext org;
    private static ZIssueEntityPropertyService properties;

    /** The admin's steps: the org connected, its package settings synchronized, quick notifications, events created. */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        salesforce = StandIns.salesforce();
        org = StandIns.org();
        properties = jira.getBean(ZIssueEntityPropertyService.class);
        jira.getData().projects.addProject(PROJECT, "Background");
        jira.getBean(SalesforceAuthenticationService.class).synchronizePackageSettings(org);
        ZAppProperties settings = jira.getBean(ZAppProperties.class);
        // The interval and delays are shrunk so the notifier sends queued events well inside the
        // await window.
        settings.setSfNotificationInterval(1L);
        settings.setSfNotificationIntervalDelay(1L);
        settings.setJiraSyncNotificationIntervalDelay(0L);
        // A recipient must be set for the error mail that the refused-org test looks for in the
        // mail folder.
        settings.setEmailNotificationTo("ops@example.com");
        ZEventService events = jira.getBean(ZEventService.class);
        events.setDispatchzAgileEvents(true);
        // For each plug-in event name, a Jira event type is added. Its ID is then found by
        // matching the name in the event types map and handed to ZEventService, so the plug-in can
        // dispatch that event.
        for (String event : ZEventServiceImpl.QUATATIA_EVENTS.keySet()) {
            jira.getData().eventTypes.addEventType(new EventType(event, ZEventServiceImpl.QUATATIA_EVENTS.get(event), null));
            jira.getData().eventTypes.getEventTypesMap().forEach((id, type) -> {
                if (type.getName().equals(event)) {
                    events.setEventId(event, id);
                }
            });
        }
    }

    @Test
    void startRanTheUpgradeTasksOnceAndStartedTheNotifier() throws Exception {
        // "sal.build" at "3", together with an empty result from running the upgrade again, shows
        // that the upgrade tasks ran at start and do not run a second time.
        assertEquals("3", jira.getPluginSetting("sal.build"));
        assertEquals(List.of(), jira.upgradePlugin());
        // A readable crypto row and a non-null Salesforce service in NotifierService show that
        // startup made the key and started the notifier.
        assertNotNull(jira.getBean(CryptoService.class).read());
        assertNotNull(NotifierService.getSalesforceService());
    }

    @Test
    void commentTagsReachTheLinkedRecordAndLinkCases() throws Exception {
        String linked = linkedIssue(PROJECT, "Printer on fire", CASE_1);
        // "%23" is "#", so the body is "#salesforce Toner replaced", and the tag sends it to the
        // linked case as a CaseComment. The response's "comment" field is the new comment's ID,
        // used next to edit it.
        Object comment = post("/standin/issue/" + linked + "/comment", "body=%23salesforce+Toner+replaced").get("comment");
        await(() -> caseComment(CASE_1, "Toner replaced"));
        // Editing the tagged comment must carry the new text to the case as well. The await
        // matches "Toner replaced twice" anywhere in a CaseComment.
        post("/standin/comment/" + comment, "body=%23salesforce+Toner+replaced+twice");
        await(() -> caseComment(CASE_1, "Toner replaced twice"));

        String single = issue(PROJECT, "Paper jam");
        // "#linktocase #00001002" links by case number. Success shows as a FeedItem on CASE_2
        // whose body holds "#linktojira" and the issue key.
        post("/standin/issue/" + single + "/comment", "body=%23linktocase+%2300001002");
        await(() -> salesforce.records("FeedItem").stream().anyMatch(feed -> CASE_2.equals(feed.optString("ParentId"))
                && feed.optString("Body").contains("#linktojira") && feed.optString("Body").contains(single)));

        String multi = issue(PROJECT, "Scanner offline");
        post("/standin/issue/" + multi + "/comment", "body=%23linktomulticase+%2300001002+%2300001003");
        // Two case numbers in one "#linktomulticase" tag must end as two Salesforce entity IDs
        // stored on the issue.
        await(() -> properties.getSfEntityIds(multi).size() == 2);

        String unknown = issue(PROJECT, "Scanner lost");
        // A case number the org doesn't return links nothing. Instead an activity naming the issue
        // reports the missing entity IDs.
        post("/standin/issue/" + unknown + "/comment", "body=%23linktomulticase+%2399999997");
        await(() -> jira.getServices().activities.posted().stream().anyMatch(activity -> activity.toString().contains(unknown)
                && activity.toString().contains("Missing entity ids to link to this issue.")));

    }

    @Test
    void mappedFieldEditsAndDeletesAreSentByTheNotifierAndErrorsRescored() throws Exception {
        String key = linkedIssue(PROJECT, "Router reboots", CASE_1);
        long id = jira.getData().issues.getIssueObject(key).getId();
        // The linking events are waited out first, so the queue count checked after the edits
        // starts from zero.
        await(() -> queued(org) == 0);
        post("/standin/issue/" + key + "/edit", "description=Seen+on+floor+3");
        // The description is not in the org's field mapping, so nothing is queued. This is
        // asserted at once, without waiting.
        assertEquals(0, queued(org), "an edit of a field the org doesn't map is not queued");
        post("/standin/issue/" + key + "/edit", "summary=Router+reboots+hourly");
        // The summary is mapped. The notifier writes the ZIssue record with a LastUpdate value and
        // empties the queue.
        await(() -> zIssue(id) != null && zIssue(id).has("zsfjira__LastUpdate__c") && queued(org) == 0);
        post("/standin/issue/" + key + "/delete", "");
        // Deleting the issue removes its ZIssue record on the Salesforce side.
        await(() -> zIssue(id) == null && queued(org) == 0);

        // An org whose tokens Salesforce refuses (401, then invalid_grant): its events stay queued, rescored, and mailed.
        SalesforceCredentialsService credentials = jira.getBean(SalesforceCredentialsService.class);
        String url = salesforce.baseUrl();
        // A second connection is saved by hand under alias DOWN with its own org ID. It uses the
        // same instance URL as the working org, so its calls reach the same Salesforce.
        ZCSalesforceConnection refused = credentials.saveCredentials("token", url, "refresh", url + "/id/00DDx0000000009MAA/005Dx0000000009MAA",
                false, "down@acme.com", "00DDx0000000009MAA", "Down", "DOWN", false, null, url);
        credentials.saveEcaCredentials("DOWN", StandIns.ECA_KEY, StandIns.ECA_SECRET);
        credentials.attachConnectionToECA(refused, "DOWN");
        ZSfContext down = jira.getBean(ZSfContextService.class).getSfContextByOrgId(refused.getOrgId());
        // Mapping the summary for DOWN makes the summary edit below a queued event for that org.
        jira.getBean(ZIssueFieldsMapper.class).synchronizeIssueMappings(down, new JSONObject("{\"mappedFields\":[{\"name\":\"summary\",\"label\":\"Summary\"}]}"));
        String stuck = issue(PROJECT, "Fax offline");
        // The issue is linked to CASE_3 under DOWN only, so its edit is queued for the refused org
        // alone.
        properties.setSfEntityProperty(stuck, CASE_3, down.getOrgId(), new JSONObject(
                "{\"attributes\":{\"type\":\"Case\"},\"CaseNumber\":\"00001003\"}"), Set.of());
        post("/standin/issue/" + stuck + "/edit", "summary=Fax+offline+again");
        IssueEventEntityService queue = jira.getBean(IssueEventEntityService.class);
        // Every failed send must leave at least one of DOWN's events with a score above 1. A mail
        // must contain both "invalid_grant" and the issue's numeric ID.
        await(() -> queue.listLowerScores(down, Long.MAX_VALUE, 10).stream().anyMatch(event -> event.getScore() > 1)
                && mailed("invalid_grant", String.valueOf(jira.getData().issues.getIssueObject(stuck).getId())));
        // A file sent through it ends in the refusal, not in a success with no answer
        Issue fax = jira.getData().issues.getIssueObject(stuck);
        // A one-byte attachment is enough. Uploading it for DOWN must throw
        // SfResponseErrorException.
        jira.getData().attachments.add(fax, "fax.log", "text/plain", jira.getUsers().get("user"), new byte[] {1});
        assertThrows(SfResponseErrorException.class, () -> jira.getBean(SalesforceResourceService.class)
                .addSalesforceFile(down, jira.getData().attachments.getAttachments(fax).get(0), CASE_3));
        // The refused org goes again, so later tests see only the stand-in's org.
        ZCSalesforceECAService ecas = jira.getBean(ZCSalesforceECAService.class);
        // The ECA row for DOWN is deleted first, then the connection, leaving only the shared org
        // for later tests.
        ecas.delete(ecas.findByOrgAlias("DOWN").getID());
        jira.getBean(ZCSalesforceConnectionService.class).delete(refused.getID());
    }

    @Test
    void checkedChatterEventBecomesAPostOnTheLinkedRecord() throws Exception {
        // Issue-assigned is registered with ChatterEventService with the flag true. Assigning an
        // issue linked to CASE_3 must then post a FeedItem on that case naming the issue key.
        jira.getBean(ChatterEventService.class).create(EventType.ISSUE_ASSIGNED_ID, true);
        String key = linkedIssue(PROJECT, "Monitor flickers", CASE_3);
        post("/standin/issue/" + key + "/assign", "assignee=user");
        await(() -> salesforce.records("FeedItem").stream().anyMatch(feed -> CASE_3.equals(feed.optString("ParentId"))
                && feed.optString("Body").contains(key)));
    }

    @Test
    void entityPropertySetAndRemovedDispatchTheirEventsAndActivities() throws Exception {
        // Seen is registered on the host EventPublisher only for this test. The finally block
        // unregisters it even if an assertion fails.
        Seen seen = new Seen();
        EventPublisher publisher = (EventPublisher) jira.getHostServices().get(EventPublisher.class);
        publisher.register(seen);
        try {
            // Activities are counted before the issue is made, so only this test's additions are
            // measured.
            int activities = jira.getServices().activities.posted().size();
            String key = linkedIssue(PROJECT, "Keyboard sticky", CASE_3);
            properties.setSfEntityProperty(key, CASE_3, org.getOrgId(), new JSONObject(
                    "{\"attributes\":{\"type\":\"Case\"},\"CaseNumber\":\"00001003\",\"Subject\":\"Sticky keys\"}"), Set.of());
            properties.deleteSfEntityProperty(key, CASE_3, org.getOrgId());

            ZAppProperties settings = jira.getBean(ZAppProperties.class);
            // Filtered to this issue, the published events must come in this exact order. They
            // are: created, linked (by linkedIssue), updated (setting a property on an already
            // linked record), then unlinked.
            assertEquals(List.of(EventType.ISSUE_CREATED_ID, settings.getSfEntityLinkedEventId(), settings.getSfEntityUpdatedEventId(), settings.getSfEntityUnlinkedEventId()),
                    seen.events.stream().filter(event -> event.getIssue().getKey().equals(key)).map(IssueEvent::getEventTypeId).toList());
            // Exactly two new activities must follow from creating, linking, updating and
            // unlinking this one issue.
            assertEquals(activities + 2, jira.getServices().activities.posted().size());
        } finally {
            publisher.unregister(seen);
        }
    }

    @Test
    void projectChangesReachSalesforce() throws Exception {
        // A new project gets a version and a component. All three are mapped next, so renaming
        // them changes what the issue's ZIssue record holds.
        jira.getData().projects.addProject("OPS", "Operations");
        var version = jira.getData().projects.addVersion(jira.getData().projects.getProjectObjByKey("OPS"), "1.0");
        var component = jira.getData().projects.addComponent(jira.getData().projects.getProjectObjByKey("OPS"), "Printers", "admin");
        // The shared org's field mapping is set to summary, fix versions and components.
        jira.getBean(ZIssueFieldsMapper.class).synchronizeIssueMappings(org, new JSONObject(
                "{\"mappedFields\":[{\"name\":\"summary\",\"label\":\"Summary\"},{\"name\":\"fixVersions\",\"label\":\"Fix Version/s\"},"
                + "{\"name\":\"components\",\"label\":\"Component/s\"}]}"));
        String key = linkedIssue("OPS", "Label printer", CASE_1);
        long id = jira.getData().issues.getIssueObject(key).getId();
        post("/standin/issue/" + key + "/edit", "fixVersions=" + version.getId() + "&components=" + component.getId());
        // The three changes are run in turn: rename the version, rename the component, then change
        // the project key from OPS to OPZ. Each must make the notifier rewrite the issue's ZIssue
        // record.
        for (String change : List.of("/standin/version/" + version.getId() + "?name=1.0.1",
                "/standin/component/" + component.getId() + "?name=Label+printers", "/standin/project/OPS/key?key=OPZ")) {
            // The queue is drained and the current LastUpdate recorded first, so a later value
            // proves that this change was sent.
            await(() -> queued(org) == 0);
            String sent = lastUpdate(id);
            // The 1.1-second pause lets the next LastUpdate differ from the recorded one.
            Thread.sleep(1100);
            post(change, "");
            await(() -> !lastUpdate(id).equals(sent));
        }

        // After the key change, an issue in OPZ gets a Case created from it. The Case must come
        // with a ZIssue record named after the issue key.
        String created = issue("OPZ", "Toner low");
        jira.getBean(SfObjectActionsService.class).createObject(org, created, "Case", "NewCase", new JSONObject("{\"Subject\":\"Toner\"}"));
        assertTrue(salesforce.records("zsfjira__ZIssue__c").stream().anyMatch(issue -> issue.optString("Name").equals(created)));
        // Deleting the OPZ project must remove that ZIssue record.
        post("/standin/project/OPZ/delete", "");
        await(() -> salesforce.records("zsfjira__ZIssue__c").stream().noneMatch(issue -> issue.optString("Name").equals(created)));
    }

    /** Records the issue events published. */
    public static final class Seen {
        /**
         * CopyOnWriteArrayList lets events be added from other threads while the test streams over
         * the list.
         */
        final List<IssueEvent> events = new CopyOnWriteArrayList<>();

        @EventListener
        public void onIssueEvent(IssueEvent event) {
            events.add(event);
        }
    }

    private static String issue(String project, String summary) throws Exception {
        // Spaces become "+" for form encoding. Nothing else is encoded, so summaries here hold
        // only letters and spaces. The new issue's key comes from the "key" field of the JSON
        // answer.
        return post("/standin/issue", "project=" + project + "&issuetype=Task&summary=" + summary.replace(' ', '+')).getString("key");
    }

    /** An issue linked to a record as the web panel links it. */
    private static String linkedIssue(String project, String summary, String recordId) throws Exception {
        String key = issue(project, summary);
        // linkObjects takes the numeric issue ID as a string, not the issue key.
        jira.getBean(SfObjectActionsService.class).linkObjects(org, String.valueOf(jira.getData().issues.getIssueObject(key).getId()),
                Set.of(recordId));
        return key;
    }

    private static JSONObject post(String path, String form) throws Exception {
        HttpResponse<String> response = StandIns.send("admin", "POST", path, "application/x-www-form-urlencoded", form);
        // A status other than 200 fails the test and shows the response body. The body is then
        // parsed as JSON.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Returns the first ZIssue record whose JiraIssueId equals the issue's numeric ID, or null if
     * there is none.
     */
    private static org.json.JSONObject zIssue(long issueId) {
        return salesforce.records("zsfjira__ZIssue__c").stream()
                .filter(issue -> issue.optLong("zsfjira__JiraIssueId__c") == issueId).findFirst().orElse(null);
    }

    private static boolean caseComment(String caseId, String text) {
        // getString throws if a record lacks ParentId or CommentBody. The text only has to be
        // contained in the body.
        return salesforce.records("CaseComment").stream().anyMatch(comment -> comment.getString("ParentId").equals(caseId)
                && comment.getString("CommentBody").contains(text));
    }

    private static String lastUpdate(long issueId) {
        // zIssue is null until the record exists, so this is only called once it does. optString
        // gives "" when LastUpdate is absent.
        return zIssue(issueId).optString("zsfjira__LastUpdate__c");
    }

    private static int queued(ZSfContext context) {
        // Returns the number of events the plug-in still holds queued for the given org.
        return jira.getBean(IssueEventEntityService.class).count(context);
    }

    /** Whether a mail written holds all the texts. */
    private static boolean mailed(String... texts) {
        // listFiles returns null if the folder is missing or unreadable, which counts as no mail.
        // A file that fails to read counts as not matching.
        File[] files = jira.getData().mail.getFolder().toFile().listFiles();
        return files != null && Arrays.stream(files).anyMatch(file -> {
            try {
                String mail = Files.readString(file.toPath());
                return Arrays.stream(texts).allMatch(mail::contains);
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 150 times, 100 ms apart, which is about 15 s. The final assertion checks
        // once more, so a timeout fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
