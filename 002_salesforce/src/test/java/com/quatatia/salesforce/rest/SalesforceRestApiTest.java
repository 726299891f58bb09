package com.quatatia.salesforce.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.CommentResource;
import com.quatatia.salesforce.jira.rest.beans.CommentsJsonBean;
import com.quatatia.salesforce.jira.rest.beans.TargetBean;
import com.quatatia.salesforce.jira.rest.beans.ZCommentJsonBean;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.rest.issue.ZIssueResource;
import com.quatatia.salesforce.rest.project.ZProjectResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceAccessibleFieldsResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceConceptResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceIssueResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceMappedFieldsResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceSettingsResource;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappedFieldBean;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappingBean;
import com.quatatia.salesforce.service.CryptoManager;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.jira.JiraStandIn;
import standin.jira.store.StoredComment;

/** The REST resources the Salesforce package calls, behind the licence check: called from the plug-in's Spring context. */
class SalesforceRestApiTest {
    private static final String ORG = "00DDx0000000001MAA";
    private static final String KEY = "3MVG9StandInConsumerKey";
    private static final String SECRET = "StandInConsumerSecret";
    private static final String ALIAS = "REST";

    private static JiraStandIn jira;
    private static ZSfContext org;
    private static boolean connectedHere;

    /** The stand-in org connected as an admin connects it (or the connection another test made). */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        ZSfContextService contexts = jira.getBean(ZSfContextService.class);
        try {
            org = contexts.getSfContextByOrgId(ORG);
        } catch (Exception notYetConnected) {
            org = connectOrg(contexts);
        }
        // The package's first push after connecting, the issue mapping, makes the org's settings row.
        jira.getBean(ZIssueFieldsMapper.class).setZIssueMapping(org, "summary");
    }

    private static ZSfContext connectOrg(ZSfContextService contexts) throws Exception {
        String salesforce = StandIns.salesforce().baseUrl();
        SalesforceCredentialsService credentials = jira.getBean(SalesforceCredentialsService.class);
        jira.getBean(CryptoManager.class).generateNewKeyset();
        credentials.saveEcaCredentials(ALIAS, KEY, SECRET);
        String redirect = jira.getBaseUrl() + "/plugins/servlet/oauth/_callback";
        HttpResponse<String> authorized = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(salesforce
                + "/services/oauth2/authorize?response_type=code&client_id=" + KEY + "&redirect_uri="
                + URLEncoder.encode(redirect, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        String code = authorized.headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]code=([^&]*).*", "$1");
        JSONObject token = jira.getBean(SalesforceResourceService.class).retrieveOAuthCredentials(KEY, SECRET, salesforce, code, redirect);
        ZCSalesforceConnection connection = credentials.saveCredentials(token.getString("access_token"), token.getString("instance_url"),
                token.getString("refresh_token"), token.getString("id"), false, "admin@acme.com", ORG, "Acme", ALIAS, null, null,
                salesforce);
        credentials.attachConnectionToECA(connection, ALIAS);
        connectedHere = true;
        return contexts.getSfContextByOrgId(ORG);
    }

    /** A connection made here goes as the admin's log-out removes it, so other tests connect the org afresh. */
    @AfterAll
    static void disconnect() throws Exception {
        if (connectedHere) {
            jira.getBean(SalesforceCredentialsService.class).removeEcaCredentials(jira.getBean(ZCSalesforceECAService.class).findByOrgAlias(ALIAS).getID());
            jira.getBean(SalesforceConceptService.class).deleteAll(org);
            jira.getBean(ZCSalesforceSettingsService.class).delete(org);
            jira.getBean(ZCSalesforceConnectionService.class).delete(org.getId());
        }
    }

    @Test
    void hostRefusesTheLicensedResources() throws Exception {
        assertEquals(401, StandIns.get("admin", "/rest/quatatia-sf/1.0/info").statusCode());
        assertEquals(401, StandIns.get("user", "/rest/quatatia-sf/1.0/projects").statusCode());
        assertEquals(401, StandIns.send("admin", "POST", "/rest/quatatia-sf/1.0/salesforce/metadata", "application/json", "{}").statusCode());
    }

    @Test
    void metadataPushStoresTheOrgsConcepts() throws Exception {
        Response response = ((ZSalesforceConceptResource) jira.createBean(ZSalesforceConceptResource.class)).saveSalesforceMetadata(request(ORG, "{\"Case\":{\"label\":\"Case\",\"fields\":[\"Subject\"]}}"));
        assertEquals(200, response.getStatus());
        String stored = jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case").getMetadata();
        assertEquals("[\"Subject\"]", new JSONObject(stored).getJSONArray("fields").toString());
    }

    @Test
    void settingsPushReachesTheSettingsObservers() {
        ZSalesforceSettingsResource resource = (ZSalesforceSettingsResource) jira.createBean(ZSalesforceSettingsResource.class);
        SalesforceJiraSettingsService settings = jira.getBean(SalesforceJiraSettingsService.class);
        for (boolean asFile : new boolean[] {true, false}) {
            Response response = resource.saveSalesforceSettings(request(ORG, "{\"settings\":{\"attachment\":{\"asSalesforceFile\":" + asFile + "}}}"));
            assertEquals(200, response.getStatus());
            assertEquals(asFile, settings.getBooleanProperty(org, "ZC_UPLOAD_AS_SALESFORCE_FILE"));
        }
        // A body naming no observer reaches none, and says which fields it lacks.
        Response refused = resource.saveSalesforceSettings(request(ORG, "{\"settings\":{\"other\":{\"x\":1}}}"));
        assertEquals(400, refused.getStatus());
        assertEquals(Map.of("errorMessages", List.of("'attachment' field is required.", "'salesforceObject' field is required.")), refused.getEntity());
    }

    @Test
    void issueMappingIsSavedAndReadBackByTheMapper() {
        ZSalesforceIssueMappingBean mapping = new ZSalesforceIssueMappingBean();
        mapping.setMappedFields(List.of(field("summary", "Summary"), field("status", null)));
        Response response = ((ZIssueMappingResource) jira.createBean(ZIssueMappingResource.class)).saveIssueMapping(request(ORG, ""), mapping);
        assertEquals(200, response.getStatus());
        assertEquals(Set.of("Key", "summary", "Summary", "status"), jira.getBean(ZIssueFieldsMapper.class).getMappedFields(org));
    }

    @Test
    void accessibleFieldsComeFromTheOrgsDescribe() throws Exception {
        Response response = ((ZSalesforceAccessibleFieldsResource) jira.createBean(ZSalesforceAccessibleFieldsResource.class))
                .getSalesforceAccessibleFields(request(ORG, "{\"concepts\":[\"Case\"]}"));
        String json = new ObjectMapper().writeValueAsString(response.getEntity());
        assertEquals("{\"accessibleFields\":{\"Case\":[\"Id\",\"CaseNumber\",\"Subject\",\"Status\",\"Priority\",\"Description\",\"AccountId\","
                + "\"OwnerId\",\"CreatedDate\",\"CreatedById\",\"LastModifiedDate\",\"LastModifiedById\"]},\"errors\":{}}", json);
    }

    @Test
    void issueEntitiesAndCommentTagging() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Linked to a case");
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(issue.getKey(), "500Dx0000000001MAA", ORG,
                new JSONObject("{\"Id\":\"500Dx0000000001MAA\"}"), Set.of());
        ZIssueResource resource = (ZIssueResource) jira.createBean(ZIssueResource.class);
        assertEquals(Map.of("total", 1, "entities", List.of("500Dx0000000001MAA")), resource.getLinkedEntities(issue.getKey()).getEntity());

        StoredComment comment = jira.getData().issues.addComment(issue, admin, "Printer on fire");
        Response tagged = as(admin, () -> resource.editIssueComment(issue.getKey(), comment.getId()));
        assertEquals(204, tagged.getStatus());
        assertEquals("Printer on fire\n#salesforce", comment.getBody());
        // A comment already tagged is left as it is.
        as(admin, () -> resource.editIssueComment(issue.getKey(), comment.getId()));
        assertEquals("Printer on fire\n#salesforce", comment.getBody());
    }

    @Test
    void commentsAreAddedUpdatedAndPagedThrough() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Commented from Salesforce");
        CommentResource comments = jira.getBean(CommentResource.class);
        Response added = as(admin, () -> comments.addOrUpdateComments(null, comment("First", target(issue.getId().toString(), null)), false));
        assertEquals(200, added.getStatus());
        TargetBean target = ((CommentsJsonBean) added.getEntity()).getComments().get(0).getTargets().get(0);
        StoredComment stored = jira.getData().issues.comment(Long.valueOf(target.getJiraCommentId()));
        assertEquals("First", stored.getBody());

        Response updated = as(admin, () -> comments.addOrUpdateComments(null, comment("First, edited", target(null, target.getJiraCommentId())), true));
        assertEquals(200, updated.getStatus());
        assertEquals("First, edited", stored.getBody());
        // A target the user may not comment on fails alone; with no target done, the answer is 400.
        assertEquals(400, as(jira.getUsers().get("user"), () -> comments.addOrUpdateComments(null, comment("x", target("99999", null)), false)).getStatus());

        as(admin, () -> comments.addOrUpdateComments(null, comment("Second", target(issue.getId().toString(), null)), false));
        as(admin, () -> comments.addOrUpdateComments(null, comment("Third", target(issue.getId().toString(), null)), false));
        JSONObject page = new JSONObject((String) as(admin, () -> comments.getComments(issue.getKey(), null, 0, 2, null)).getEntity());
        assertEquals(3, page.getInt("total"));
        assertEquals("Third", page.getJSONArray("comments").getJSONObject(0).getString("body"));
        assertEquals(2, page.getInt("nextPageIndex"));
        JSONObject last = new JSONObject((String) as(admin, () -> comments.getComments(issue.getKey(), null, 2, 2, null)).getEntity());
        assertEquals("First, edited", last.getJSONArray("comments").getJSONObject(0).getString("body"));
        assertFalse(last.has("nextPageIndex"));
        JSONObject one = new JSONObject((String) as(admin, () -> comments.getComment(issue.getKey(), target.getJiraCommentId(), null, 7)).getEntity());
        assertEquals("edited", one.getString("body"));
    }

    @Test
    void projectsAreTheOnesTheUserMayCreateIssuesIn() throws Exception {
        ZProjectResource resource = (ZProjectResource) jira.createBean(ZProjectResource.class);
        ObjectMapper json = new ObjectMapper();
        String test = json.writeValueAsString(jira.getData().projects.getProjectObjByKey("TEST").getId());
        assertEquals("[{\"id\":\"" + test.replace("\"", "") + "\",\"key\":\"TEST\",\"name\":\"Test\"}]",
                json.writeValueAsString(as(jira.getUsers().get("user"), () -> resource.getProjectsWithCreateIssuesPermission(null, "TEST")).getEntity()));
        assertEquals("[]", json.writeValueAsString(resource.getProjectsWithCreateIssuesPermission(null, "TEST").getEntity()));
        assertEquals(400, resource.getProjectsWithCreateIssuesPermission(null, "not a key!").getStatus());
    }

    @Test
    void deprecatedEndpointsAnswerTheUpgradeMessage() {
        ZSalesforceIssueResource issues = (ZSalesforceIssueResource) jira.createBean(ZSalesforceIssueResource.class);
        ZIssueResource comments = (ZIssueResource) jira.createBean(ZIssueResource.class);
        for (Executable call : List.<Executable>of(() -> issues.createIssueSalesforce("500Dx0000000001MAA", List.of("TEST-1")),
                () -> issues.removeIssueSalesforce("500Dx0000000001MAA", List.of("TEST-1")),
                () -> ((ZSalesforceMappedFieldsResource) jira.createBean(ZSalesforceMappedFieldsResource.class)).getMappedFieldsConfig(request(ORG, "")),
                () -> comments.addComment("TEST-1", null), () -> comments.bulkComment(List.of()))) {
            RESTException refused = assertThrows(RESTException.class, call);
            assertEquals(500, refused.getResponse().getStatus());
            String message = ((ErrorCollection) refused.getResponse().getEntity()).getErrorMessages().get(0);
            assertTrue(message.contains("Please upgrade your quataTiaConnect Salesforce Package to 1.16.0 or newer"), message);
        }
    }

    @Test
    void missingOrUnknownOrgIsRefused() {
        ZSalesforceConceptResource metadata = (ZSalesforceConceptResource) jira.createBean(ZSalesforceConceptResource.class);
        assertRefused(400, "Can't save metadata. Invalid Ord Id.", () -> metadata.saveSalesforceMetadata(request(null, "{}")));
        assertRefused(400, "Can't save metadata. Salesforce Authentication not found.",
                () -> metadata.saveSalesforceMetadata(request("00DDx0000000009MAA", "{}")));
        ZSalesforceAccessibleFieldsResource fields = (ZSalesforceAccessibleFieldsResource) jira.createBean(ZSalesforceAccessibleFieldsResource.class);
        assertRefused(500, "Invalid Org Id.", () -> fields.getSalesforceAccessibleFields(request(null, "{\"concepts\":[\"Case\"]}")));
    }

    private static void assertRefused(int status, String message, Executable call) {
        RESTException refused = assertThrows(RESTException.class, call);
        assertEquals(status, refused.getResponse().getStatus());
        assertEquals(List.of(message), ((ErrorCollection) refused.getResponse().getEntity()).getErrorMessages());
    }

    private static CommentsJsonBean comment(String body, TargetBean target) {
        ZCommentJsonBean comment = new ZCommentJsonBean();
        comment.setSfCommentId("00aDx0000000001MAA");
        comment.setCommentBody(body);
        comment.addTarget(target);
        CommentsJsonBean request = new CommentsJsonBean();
        request.add(comment);
        return request;
    }

    private static TargetBean target(String issueId, String jiraCommentId) {
        TargetBean target = new TargetBean();
        target.setIssueId(issueId);
        target.setJiraCommentId(jiraCommentId);
        return target;
    }

    private static ZSalesforceIssueMappedFieldBean field(String name, String label) {
        ZSalesforceIssueMappedFieldBean field = new ZSalesforceIssueMappedFieldBean();
        field.setName(name);
        field.setLabel(label);
        return field;
    }

    private static Issue createIssue(ApplicationUser user, String summary) {
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        Long project = jira.getData().projects.getProjectObjByKey("TEST").getId();
        return issues.create(user, issues.validateCreate(user, issues.newIssueInputParameters().setProjectId(project)
                .setIssueTypeId("10000").setSummary(summary))).getIssue();
    }

    /** Runs a call as the logged-in user of a request. */
    private static <T> T as(ApplicationUser user, Callable<T> call) throws Exception {
        jira.getUsers().setLoggedInUser(user);
        try {
            return call.call();
        } finally {
            jira.getUsers().setLoggedInUser(null);
        }
    }

    /** A request from the Salesforce package: its Z-Org-Id header (none when null) and its JSON body. */
    private static HttpServletRequest request(String orgId, String body) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream in = new ServletInputStream() {
            public boolean isFinished() {
                return bytes.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }

            public int read() {
                return bytes.read();
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getHeader" -> "Z-Org-Id".equalsIgnoreCase((String) args[0]) ? orgId : null;
                    case "getInputStream" -> in;
                    case "toString" -> "request from org " + orgId;
                    default -> null;
                });
    }
}
