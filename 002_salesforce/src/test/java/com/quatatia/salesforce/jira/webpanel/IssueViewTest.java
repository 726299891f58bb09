/*
 * Tests the issue view from end to end. That covers the Salesforce panel on the browse page, the
 * create, link, unlink and refresh dialogs, the comment, Chatter, details and attachment
 * fragments, and the attachment download servlet. Shared static state is set once in connect(): it
 * clears the org's concepts and package settings, synchronises the package settings, then grants
 * Case rights through allowUnlinking. forgetPackageSettings clears the org again after all tests.
 * Pages are fetched over HTTP with StandIns.get. Resources are built with jira.createBean and
 * called inside as(), which sets the logged-in user and clears it afterwards. download() drives
 * the servlet with proxy request and response objects that record the status, the redirect and the
 * body.
 */
package com.quatatia.salesforce.jira.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.internal.ZSalesforceObjLinkUnlinkResource;
import com.quatatia.salesforce.jira.rest.results.SfObjectLinkUnlinkMapResult;
import com.quatatia.salesforce.jira.service.SalesforceAuthenticationService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.beans.SFAttachment;
import com.quatatia.salesforce.rest.internal.ZGlobalActionResource;
import com.quatatia.salesforce.rest.internal.ZObjectSearchResource;
import com.quatatia.salesforce.rest.issue.ZIssueAttachmentResource;
import com.quatatia.salesforce.rest.issue.ZIssueCommentResource;
import com.quatatia.salesforce.rest.issue.ZIssueDetailsResource;
import com.quatatia.salesforce.rest.issue.ZIssueFeedResource;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceImportBean;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.SfObjectActionsService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.exception.SfCompositeRequestErrorResponseException;
import com.quatatia.salesforce.service.results.CreateObjectResult;
import com.quatatia.salesforce.service.results.GlobalActionCreatemetaResult;
import com.quatatia.salesforce.service.results.SearchObjectsResults;
import com.quatatia.salesforce.servlet.DownloadSalesforceAttachmentsServlet;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.jira.JiraStandIn;
import standin.jira.Users;
import standin.salesforce.SalesforceStandIn;

/** The issue view against the stand-ins: the Salesforce panel, the issue operations, their dialogs and fragments. */
class IssueViewTest {
    /**
     * The Case record the panel and fragments show; its number 00001001 and subject "Printer on
     * fire" appear in the pages checked below.
     */
    static final String CASE = "500Dx0000000001IAA";
    static JiraStandIn jira;
    static SalesforceStandIn salesforce;
    static ZSfContext org;

    /** The admin connects the org, takes its package settings, and lets jira-users create, link and unlink Cases in TEST. */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        salesforce = StandIns.salesforce();
        org = StandIns.org();
        // Clearing first means the synchronisation starts with no concepts and no settings row for
        // the org.
        forgetPackageSettings();
        jira.getBean(SalesforceAuthenticationService.class).synchronizePackageSettings(org);
        // The rights are written after the synchronisation, so the synchronised settings are in
        // place before they are written.
        allowUnlinking("jira-users");
    }

    /** Creating and linking Cases in TEST for jira-users; unlinking them for the group given. */
    static void allowUnlinking(String group) throws Exception {
        String visible = "{\"groups\":[\"jira-users\"],\"projects\":[\"TEST\"]}";
        // visible holds a single "}", so the first replace puts a fields array just before its
        // end. That maps the Case Subject from the issue summary. The second replace gives
        // unlinking to the group passed in, while creating and linking stay with jira-users.
        jira.getBean(SfObjectConfigService.class).updateObjectSettings(List.of(org), new JSONObject("{\"" + org.getOrgId()
                + "\":{\"objectCreation\":{\"Case\":{\"09DDx0000000001MAA\":" + visible.replace("}", ",\"fields\":[{\"fieldName\":"
                + "\"Subject\",\"isVisible\":true,\"fieldMapTo\":\"jira\",\"fieldValue\":\"summary\"}]}") + "}},\"objectLink\":{\"Case\":"
                + visible + "},\"objectUnlink\":{\"Case\":" + visible.replace("jira-users", group)
                + "},\"salesforcePropertiesPanel\":{\"conceptOrder\":[\"Case\"]}}}"));
    }

    /** Other tests make the org's objects and settings of their own. */
    @AfterAll
    static void forgetPackageSettings() {
        // Every concept of the org and its settings row are deleted. connect() relies on this for
        // a clean start, and other test classes rely on it after this one.
        jira.getBean(SalesforceConceptService.class).deleteAll(org);
        jira.getBean(ZCSalesforceSettingsService.class).delete(org);
    }

    static String createIssue(String summary) {
        return createIssue("TEST", summary);
    }

    static String createIssue(String project, String summary) {
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        IssueInputParameters input = issues.newIssueInputParameters().setProjectId(jira.getData().projects
                .getProjectObjByKey(project).getId()).setIssueTypeId("10000").setSummary(summary);
        // The issue is validated and created with a null user, and its key is returned.
        return issues.create(null, issues.validateCreate(null, input)).getIssue().getKey();
    }

    static String issueId(String key) {
        // Dialogs, resources and linkObjects take the issue's numeric id as a string, not its key.
        return String.valueOf(jira.getData().issues.getIssueObject(key).getId());
    }

    static String linked(String summary, String entityId) throws Exception {
        return linked("TEST", summary, entityId);
    }

    /** An issue of the project linked to the record; a project other than TEST is made first, users may not browse it. */
    static String linked(String project, String summary, String entityId) throws Exception {
        // A missing project is added with its key as its name too.
        if (jira.getData().projects.getProjectObjByKey(project) == null) {
            jira.getData().projects.addProject(project, project);
        }
        String key = createIssue(project, summary);
        // The issue is linked to the one record given, with no logged-in user.
        jira.getBean(SfObjectActionsService.class).linkObjects(org, issueId(key), Set.of(entityId));
        return key;
    }

    @Test
    void theIssuePageShowsThePanelOfLinkedRecordsOnly() throws Exception {
        String linked = linked("Printer on fire", CASE);
        String page = StandIns.get("user", "/browse/" + linked).body();
        assertTrue(page.contains("id=\"sf-object-properties\""), page);
        // The panel row shows the record's number, subject and status as held for the Case.
        assertTrue(page.contains(">00001001</a></td><td>Printer on fire</td><td>New</td>"), page);
        assertTrue(page.contains("id=\"sf-object-unlink\"") && page.contains("id=\"sf-object-refresh\""), page);
        // The message explains the check: admin menu items must not appear on an issue page.
        assertFalse(page.contains("id=\"quatatia-sf-advanced-fields\""), "the admin menu's items are not the issue's");

        String unlinked = StandIns.get("user", "/browse/" + createIssue("Coffee machine")).body();
        assertFalse(unlinked.contains("sf-object-properties"), unlinked);
        assertFalse(unlinked.contains("sf-object-unlink"), unlinked);
        // An issue with no record shows the link and create operations, but no panel and no
        // unlink.
        assertTrue(unlinked.contains("id=\"sf-object-link\"") && unlinked.contains("id=\"sf-object-create\""), unlinked);
    }

    /** Runs the call as this user, as a request of theirs would. */
    static <T> T as(String user, Callable<T> call) throws Exception {
        // The user is set before the call; the finally block clears it, so a failing call does not
        // leave a user logged in for the next test.
        jira.getUsers().setLoggedInUser(jira.getUsers().get(user));
        try {
            return call.call();
        } finally {
            jira.getUsers().setLoggedInUser(null);
        }
    }

    static int status(Executable call) {
        // The call must throw WebApplicationException, otherwise assertThrows fails; the status of
        // its response is returned.
        return assertThrows(WebApplicationException.class, call).getResponse().getStatus();
    }

    @Test
    void aCaseCreatedFromTheIssueThroughAGlobalActionIsLinkedToIt() throws Exception {
        String key = createIssue("Scanner jammed");
        String dialog = StandIns.get("user", "/secure/ZSFObjectCreation!default.jspa?issueKey=" + key).body();
        // The dialog offers the action id that allowUnlinking put under objectCreation.
        assertTrue(dialog.contains("value=\"09DDx0000000001MAA\"> New Case"), dialog);

        ZGlobalActionResource globalActions = (ZGlobalActionResource) jira.createBean(ZGlobalActionResource.class);
        String configured = as("user", () -> json(globalActions.getConfiguredGlobalActions(org.getOrgId(), key)));
        assertTrue(configured.contains("\"Case\":[{\"actionEnumOrId\":\"09DDx0000000001MAA\""), configured);
        GlobalActionCreatemetaResult meta = (GlobalActionCreatemetaResult) as("user",
                () -> globalActions.getGlobalActionCreatemeta(org.getOrgId(), "NewCase", key).getEntity());
        assertEquals("Case", meta.getTarget().getName());
        // The Subject value comes from the createmeta mapping, which maps it from the issue
        // summary. That is why the created Case's Subject equals the issue summary.
        CreateObjectResult created = as("user", () -> jira.getBean(SfObjectActionsService.class).createObject(org, key, "Case",
                meta.getGlobalAction(), new JSONObject().put("Subject", meta.mappingFields.get("Subject").getValue())));
        assertEquals("Scanner jammed", salesforce.record(created.getId()).getString("Subject"));
        // The issue page then shows the new Case, which shows it was linked.
        assertTrue(StandIns.get("user", "/browse/" + key).body().contains("Scanner jammed"));
    }

    @Test
    void anIssueIsLinkedToARecordFoundBySearchAndUnlinked() throws Exception {
        String key = createIssue("Login broken");
        String id = issueId(key);
        String dialog = StandIns.get("user", "/secure/ZSFObjectLink!default.jspa?issueId=" + id).body();
        assertTrue(dialog.contains("id=\"sf-object-link\"") && !dialog.contains("class=\"error\""), dialog);
        ZSalesforceObjLinkUnlinkResource dialogs = (ZSalesforceObjLinkUnlinkResource) jira.createBean(ZSalesforceObjLinkUnlinkResource.class);
        SfObjectLinkUnlinkMapResult concepts = (SfObjectLinkUnlinkMapResult) as("user",
                () -> dialogs.getIntegratedSfObjects(org.getOrgId(), key, "link").getEntity());
        // Only Case is configured for linking, so it is the only concept offered.
        assertEquals(Set.of("Case"), concepts.data.get(org.getOrgId()).concepts.keySet());

        ZObjectSearchResource search = (ZObjectSearchResource) jira.createBean(ZObjectSearchResource.class);
        SearchObjectsResults found = (SearchObjectsResults) as("user",
                () -> search.sfObjectSearch(org.getOrgId(), id, "Case", "1003", null, true).getEntity());
        String caseId = found.getRecords().get(0).entityId;
        assertEquals("500Dx0000000003IAA", caseId);
        as("user", () -> jira.getBean(SfObjectActionsService.class).linkObjects(org, id, Set.of(caseId)));
        String page = StandIns.get("user", "/browse/" + key).body();
        assertTrue(page.contains(">00001003</a>") && page.contains("Invoice is wrong"), page);

        String unlink = StandIns.get("user", "/secure/ZSFObjectUnlink!default.jspa?issueId=" + id).body();
        assertTrue(unlink.contains("id=\"sf-object-unlink\"") && !unlink.contains("class=\"error\""), unlink);
        SfObjectLinkUnlinkMapResult unlinkable = (SfObjectLinkUnlinkMapResult) as("user",
                () -> dialogs.getIntegratedSfObjects(org.getOrgId(), key, "unlink").getEntity());
        // The relationship field the unlink data gives for Case is what the search among linked
        // records needs.
        String relationship = unlinkable.data.get(org.getOrgId()).relationshipFields.get("Case");
        SearchObjectsResults linked = (SearchObjectsResults) as("user",
                () -> search.linkedSfObjectSearch(org.getOrgId(), id, "Case", "1003", 10, relationship).getEntity());
        assertEquals(caseId, linked.getRecords().get(0).entityId);
        as("user", () -> jira.getBean(SfObjectActionsService.class).unlinkObjects(org, id, Set.of(caseId)));
        // Once the only linked record is unlinked, the panel disappears from the page.
        assertFalse(StandIns.get("user", "/browse/" + key).body().contains("sf-object-properties"));
    }

    @Test
    void theUnlinkDialogOffersOnlyTheObjectsTheUserMayUnlink() throws Exception {
        String key = linked("Unlink for admins", CASE);
        ZSalesforceObjLinkUnlinkResource dialogs = (ZSalesforceObjLinkUnlinkResource) jira.createBean(ZSalesforceObjLinkUnlinkResource.class);
        // Unlinking is narrowed to jira-administrators for this test; the finally block gives it
        // back to jira-users, whose rights other tests rely on.
        allowUnlinking("jira-administrators");
        try {
            SfObjectLinkUnlinkMapResult unlinkable = (SfObjectLinkUnlinkMapResult) as("user",
                    () -> dialogs.getIntegratedSfObjects(org.getOrgId(), key, "unlink").getEntity());
            // The plain user is offered nothing to unlink, while the admin is still offered Case.
            assertEquals(Set.of(), unlinkable.data.get(org.getOrgId()).concepts.keySet());
            SfObjectLinkUnlinkMapResult admins = (SfObjectLinkUnlinkMapResult) as("admin",
                    () -> dialogs.getIntegratedSfObjects(org.getOrgId(), key, "unlink").getEntity());
            assertEquals(Set.of("Case"), admins.data.get(org.getOrgId()).concepts.keySet());
        } finally {
            allowUnlinking("jira-users");
        }
    }

    @Test
    void anObjectSearchNeedsThreeCharactersAndALicence() throws Exception {
        // Over HTTP the plain user's search answers 401. Called directly, a two-character query
        // gets 400.
        assertEquals(401, StandIns.get("user", "/rest/quatatia-sf/1.0/internal/sfobject/" + org.getOrgId()
                + "/sobjsearch?sfObject=Case&q=1003").statusCode());
        ZObjectSearchResource search = (ZObjectSearchResource) jira.createBean(ZObjectSearchResource.class);
        assertEquals(400, status(() -> as("user", () -> search.sfObjectSearch(org.getOrgId(), null, "Case", "Ca", null, null))));
    }

    @Test
    void aRefreshBringsBackTheRecordsFieldsFromSalesforce() throws Exception {
        String key = linked("Toner empty", "500Dx0000000003IAA");
        // A copy of the current record with a changed Subject is stored on the issue, so the page
        // shows stale data until a refresh replaces it.
        JSONObject stale = new JSONObject(salesforce.record("500Dx0000000003IAA").toString()).put("Subject", "Stale subject");
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(key, "500Dx0000000003IAA", org.getOrgId(), stale, new HashSet<>());
        assertTrue(StandIns.get("user", "/browse/" + key).body().contains("Stale subject"));

        // Without an atl_token the refresh is refused with 403.
        assertEquals(403, StandIns.get("user", "/secure/ZSFObjectRefresh!default.jspa?issueId=" + issueId(key) + "&issueKey=" + key).statusCode());
        String token = as("user", () -> Users.token());
        String refreshed = StandIns.get("user", "/secure/ZSFObjectRefresh!default.jspa?issueId=" + issueId(key) + "&issueKey=" + key
                + "&atl_token=" + token).body();
        assertTrue(refreshed.contains("are being refreshed"), refreshed);
        // The refresh finishes after the reply, so the page is polled up to 50 times, 100 ms
        // apart, about 5 seconds. The assertion after the loop fails if the stale subject is still
        // there.
        for (int i = 0; i < 50 && StandIns.get("user", "/browse/" + key).body().contains("Stale subject"); i++) {
            Thread.sleep(100);
        }
        assertTrue(StandIns.get("user", "/browse/" + key).body().contains("Invoice is wrong"));
    }

    static String json(Response response) throws Exception {
        // A status other than 200 fails with the entity as the message; otherwise the entity is
        // serialised with Jackson so tests can search it as text.
        assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
        return new ObjectMapper().writeValueAsString(response.getEntity());
    }

    @Test
    void theCommentsAndChatterTabsListWhatTheRecordHolds() throws Exception {
        ZAppProperties settings = jira.getBean(ZAppProperties.class);
        // Both tabs are switched on before reading; the settings stay on after the test.
        settings.setDisplaySfCommentsTab(true);
        settings.setDisplaySfFeedsTab(true);
        String key = linked("Printer smoking", CASE);
        ZIssueCommentResource comments = (ZIssueCommentResource) jira.createBean(ZIssueCommentResource.class);
        String caseComments = as("user", () -> json(comments.getCommentsByCaseId(org.getOrgId(), CASE, 10, 0, null, null)));
        assertTrue(caseComments.contains("We are sending a technician.") && caseComments.contains("Internal: check the fuser."), caseComments);
        // One comment text held for the Case must not be listed, alongside the two that must be.
        assertFalse(caseComments.contains("Waiting for the customer."), caseComments);

        ZIssueFeedResource feeds = (ZIssueFeedResource) jira.createBean(ZIssueFeedResource.class);
        String chatter = as("user", () -> json(feeds.getFeedsByEntityId(key, org.getOrgId(), CASE, 10, null, null)));
        assertTrue(chatter.contains("The customer called about the printer.") && chatter.contains("Wiring diagram attached."), chatter);
        assertTrue(chatter.contains("Technician booked."), chatter);
        // The post of 12:00 keeps its hour.
        String noon = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Date.from(Instant.parse("2026-12-01T12:00:00Z")));
        assertTrue(chatter.contains("\"iso8601CreatedDate\":\"" + noon + "\""), chatter);
        assertFalse(chatter.contains("Renewal due next month."), chatter);
    }

    @Test
    void theDetailsAndCommentFragmentsRenderForALinkedRecord() throws Exception {
        String key = linked("Printer details", CASE);
        String details = StandIns.get("user", "/secure/ZSFObjectPropertiesDetails.jspa?id=" + CASE + "&orgId=" + org.getOrgId()
                + "&conceptName=Case&issueKey=" + key).body();
        assertTrue(details.contains(">Printer on fire</div></td>") && details.contains("data-tab=\"comments\""), details);
        ZIssueDetailsResource detailsResource = (ZIssueDetailsResource) jira.createBean(ZIssueDetailsResource.class);
        String record = as("user", () -> json(detailsResource.getSfObjectDetails(key, org.getOrgId(), CASE, "Case")));
        assertTrue(record.contains("Printer on fire"), record);
        // The tags name the org alias and the record number; the fragment marks the alias as sent.
        String comment = StandIns.get("user", "/secure/ZSFObjectPropertiesComment!default.jspa?issueKey=" + key + "&commentTags="
                + URLEncoder.encode("#salesforce:" + StandIns.ORG_ALIAS + " #00001001", StandardCharsets.UTF_8)).body();
        assertTrue(comment.contains(StandIns.ORG_ALIAS + " (sent)"), comment);
        // "Ping+%23salesforce" decodes to "Ping #salesforce", a tag with no alias; the org is
        // still marked as sent.
        String toAll = StandIns.get("user", "/secure/ZSFObjectPropertiesComment!default.jspa?issueKey=" + key + "&commentTags=Ping+%23salesforce").body();
        assertTrue(toAll.contains(StandIns.ORG_ALIAS + " (sent)"), toAll);
    }

    @Test
    void theAttachmentsFragmentPairsTheIssuesFilesWithTheRecords() throws Exception {
        String key = linked("Printer log", CASE);
        // The file's content "log" is 3 bytes long, which is the size the fragment must show next
        // to the record's attachment id.
        jira.getData().attachments.add(jira.getData().issues.getIssueObject(key), "printer.log", "text/plain",
                jira.getUsers().get("user"), "log".getBytes(StandardCharsets.UTF_8));
        String fragment = StandIns.get("user", "/secure/ZSFObjectPropertiesAttachments.jspa?orgId=" + org.getOrgId() + "&issueKey="
                + key + "&entityId=" + CASE + "&concept=Case").body();
        assertTrue(fragment.contains("<td>printer.log</td><td>3 bytes</td><td>00PDx0000000001MAA</td>"), fragment);
    }

    /**
     * Outcome of a servlet call: the status set, or 200 if none was set; the redirect target, or
     * null; and the body written.
     */
    record Answer(int status, String location, String body) {
    }

    /** The download servlet run behind the licence check, as the user's GET with these parameters. */
    static Answer download(String user, Map<String, String> params) throws Exception {
        HttpServlet servlet = (HttpServlet) jira.createBean(DownloadSalesforceAttachmentsServlet.class);
        // The request proxy answers only four methods. Every other method returns null, and
        // getDateHeader returns -1, the servlet API's value for a missing header.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(IssueViewTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getMethod" -> "GET";
                    case "getContextPath" -> "/jira";
                    case "getParameter" -> params.get((String) args[0]);
                    case "getDateHeader" -> -1L;
                    default -> null;
                });
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The writer and the output stream below both fill the same buffer, so the body is read
        // the same way whichever one the servlet uses.
        PrintWriter writer = new PrintWriter(body, true, StandardCharsets.UTF_8);
        // One-element arrays let the proxy's lambda record values; the status starts at 200 in
        // case the servlet never sets one.
        int[] status = {200};
        String[] location = {null};
        ServletOutputStream out = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            // Each byte written to the output stream goes into the shared body buffer.
            public void write(int b) {
                body.write(b);
            }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(IssueViewTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> switch (method.getName()) {
                    // setStatus and sendRedirect are recorded; every other response method does
                    // nothing and returns null.
                    case "setStatus" -> status[0] = (Integer) args[0];
                    case "sendRedirect" -> location[0] = (String) args[0];
                    case "getWriter" -> writer;
                    case "getOutputStream" -> out;
                    default -> null;
                });
        as(user, () -> {
            servlet.service(request, response);
            return null;
        });
        return new Answer(status[0], location[0], body.toString(StandardCharsets.UTF_8));
    }

    /** The record's attachment of that name as the issue's attachments tab lists it, with its token. */
    static SFAttachment listed(String key, String name) throws Exception {
        // The attachments tab is switched on first so the resource lists the record's attachments.
        jira.getBean(ZAppProperties.class).setDisplaySfAttachmentsTab(true);
        ZIssueAttachmentResource attachments = (ZIssueAttachmentResource) jira.createBean(ZIssueAttachmentResource.class);
        Map<?, ?> tab = (Map<?, ?>) as("user", () -> attachments.getSalesforceAttachmentByEntityId(key, org.getOrgId(), CASE).getEntity());
        // The entity is a map whose "attachments" list holds SFAttachment objects; the first one
        // with that file name is returned, and orElseThrow fails the test if there is none.
        return ((List<?>) tab.get("attachments")).stream().map(SFAttachment.class::cast)
                .filter(a -> a.getFilename().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void aRecordsAttachmentIsImportedIntoTheIssueAndAnIssuesFileSentToTheRecord() throws Exception {
        String key = linked("Printer import", CASE);
        // The id and token from the tab listing are what the import below is built from.
        SFAttachment log = listed(key, "printer.log");
        ZSalesforceImportBean chosen = new ZSalesforceImportBean();
        chosen.setAttachmentId(log.getSfAttachmentId());
        chosen.setEntityId(CASE);
        chosen.setFilename("printer.log");
        chosen.setContentType("text/plain");
        chosen.setAttachmentObjName("Attachment");
        ZIssueAttachmentResource attachments = (ZIssueAttachmentResource) jira.createBean(ZIssueAttachmentResource.class);
        // The import runs as the user with the token from the listing, and must answer 200 and add
        // the file to the issue.
        assertEquals(200, as("user", () -> attachments.importAttachment(key, org.getOrgId(), log.getToken(), chosen)).getStatus());
        Issue issue = jira.getData().issues.getIssueObject(key);
        assertTrue(jira.getData().attachments.getAttachments(issue).stream().anyMatch(a -> a.getFilename().equals("printer.log")));

        jira.getData().attachments.add(issue, "notes.txt", "text/plain", jira.getUsers().get("user"), "notes".getBytes(StandardCharsets.UTF_8));
        Long notes = jira.getData().attachments.getAttachments(issue).stream().filter(a -> a.getFilename().equals("notes.txt"))
                .findFirst().orElseThrow().getId();
        // The issue attachment's id is sent as a string; the call must answer 200 and create an
        // Attachment record whose parent is CASE.
        assertEquals(200, as("user", () -> attachments.addAttachmentToSF(String.valueOf(notes), CASE, org.getOrgId(), null)).getStatus());
        assertTrue(salesforce.records("Attachment").stream().anyMatch(a -> a.getString("Name").equals("notes.txt")
                && a.getString("ParentId").equals(CASE)));
        // With this other parent id the composite request fails, and its third error code must be
        // INVALID_CROSS_REFERENCE_KEY.
        SfCompositeRequestErrorResponseException refused = assertThrows(SfCompositeRequestErrorResponseException.class,
                () -> jira.getBean(SalesforceResourceService.class).addSalesforceFile(org, jira.getData().attachments.getAttachment(notes), "500Dx0000000009IAA"));
        assertEquals("INVALID_CROSS_REFERENCE_KEY", refused.getErrorCodes().get(2));
    }

    @Test
    void aRecordsAttachmentListedInItsTabDownloadsThroughTheServletWithItsToken() throws Exception {
        // The servlet's path fetched over HTTP answers 401.
        assertEquals(401, StandIns.get("user", "/plugins/servlet/downloadSalesforceAttachment").statusCode());
        String key = linked("Printer download", CASE);
        SFAttachment log = listed(key, "printer.log");
        // Copied into a HashMap because the Map.of result cannot change, and the token and
        // issueKey are replaced and atl_token removed below.
        Map<String, String> params = new HashMap<>(Map.of("orgId", org.getOrgId(), "issueKey", key, "entityId", CASE,
                "attachmentId", log.getSfAttachmentId(), "attachmentName", "printer.log", "contentType", "text/plain",
                "sObjName", "Attachment", "token", log.getToken(), "atl_token", as("user", Users::token)));
        Answer downloaded = download("user", params);
        assertEquals(200, downloaded.status(), downloaded.body());
        assertEquals("printer log: temperature too high\n", downloaded.body());

        // Changing the token by one character makes the download answer 403 with a permission
        // message.
        params.put("token", "x" + log.getToken());
        Answer wrongToken = download("user", params);
        assertEquals(403, wrongToken.status());
        assertTrue(wrongToken.body().contains("You don't have permission to download"), wrongToken.body());
        params.put("token", log.getToken());
        // PRIV is made by linked(), and users may not browse it. Its issue is linked to the same
        // Case, so the issue-permission check refuses the download.
        params.put("issueKey", linked("PRIV", "Private printer", CASE));
        Answer noBrowsing = download("user", params);
        assertEquals(403, noBrowsing.status());
        assertTrue(noBrowsing.body().contains("has not permission to view Issue"), noBrowsing.body());
        // Without atl_token, no body is served; the servlet redirects to the missing-token page
        // under the "/jira" context path.
        params.remove("atl_token");
        assertEquals("/jira/secure/ZMissingSecurityToken.jspa", download("user", params).location());
    }
}
