/*
 * Runs the plug-in's Jira modules through the Jira of StandIns: the salesforce-field,
 * salesforce-links and sf-object-link-field custom field types, the salesforceIssues and sfquery
 * JQL functions, the linked-issue condition and validator, and the create-salesforce-object post
 * function. BeforeAll registers the Case concept with Status and Tags__c shared; most tests then
 * link an issue by writing an entity property for a Case and view or search it. Workflow tests
 * rebuild the modules of action 4 with clear and add, then clear them again. search, error and
 * keys read the JSON the issue navigator returns, and transition posts a workflow action as user.
 */
package com.quatatia.salesforce.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;
import standin.jira.Users;
import standin.salesforce.SalesforceStandIn;

/** The plug-in's custom fields, JQL functions and workflow modules as Jira runs them, against the Salesforce stand-in. */
class PluginModulesTest {
    /**
     * Prefix of module keys; PLUGIN + salesforce-field gives
     * com.quatatia.salesforce.ZSalesforceJIRA:salesforce-field.
     */
    private static final String PLUGIN = "com.quatatia.salesforce.ZSalesforceJIRA:";
    /**
     * The Case id that linkedIssue writes; the Status it carries is whatever each caller passes.
     */
    private static final String CASE_ON_HOLD = "500Dx0000000002IAA";

    private static JiraStandIn jira;
    private static ZSfContext org;

    /** The admin connects the org and shares the Case status. */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        // Tags__c, as a multipicklist, is what the splitting test reads; both fields are listed as
        // shared.
        jira.getBean(SalesforceConceptService.class).create(org, "Case", "{\"label\":\"Case\",\"fields\":[{\"name\":\"Status\","
                + "\"label\":\"Status\",\"type\":\"picklist\"},{\"name\":\"Tags__c\",\"label\":\"Tags\",\"type\":\"multipicklist\"}],"
                + "\"sharedFields\":[{\"name\":\"Status\"},{\"name\":\"Tags__c\"}]}");
    }

    @Test
    void salesforceFieldShowsTheLinkedRecordsValuesAndItsSearchLinkFindsTheIssue() throws Exception {
        CustomField status = jira.getFieldTypes().create("Case Status", PLUGIN + "salesforce-field");
        // Maps the new field's id to the Case's Status, as {<field id>: {sfObject: Case,
        // sfObjectField: Status}}.
        jira.getBean(ZAppProperties.class).setCustomFieldSfObjectFieldCFTMapping(new JSONObject().put(status.getId(),
                new JSONObject().put("sfObject", "Case").put("sfObjectField", "Status")).toString());
        Issue issue = linkedIssue("Printer on fire", "On Hold");
        // Reindexing makes the issue's values searchable before the link is followed.
        jira.getFieldTypes().reindex(issue);

        String page = StandIns.get("user", "/browse/" + issue.getKey()).body();
        // Matches lazily from the field's div to the first link whose text is On Hold, keeping its
        // href.
        Matcher link = Pattern.compile("<div id=\"" + status.getId() + "\">.*?<a href=\"([^\"]+)\">On Hold</a>").matcher(page);
        assertTrue(link.find(), page);
        // The link is followed as a plain user, with the Basic authorization header given as it
        // stands.
        String found = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link.group(1)))
                .header("Authorization", "Basic dXNlcjp1c2Vy").build(), HttpResponse.BodyHandlers.ofString()).body();
        // The search behind the link finds exactly this issue.
        assertEquals(List.of(issue.getKey()), keys(new JSONObject(found)));
    }

    @Test
    void salesforceFieldSplitsAMultipicklistAndShowsEachValueOnce() throws Exception {
        CustomField tags = jira.getFieldTypes().create("Case Tags", PLUGIN + "salesforce-field");
        jira.getBean(ZAppProperties.class).setCustomFieldSfObjectFieldCFTMapping(new JSONObject().put(tags.getId(),
                new JSONObject().put("sfObject", "Case").put("sfObjectField", "Tags__c")).toString());
        Issue issue = issue("Tagged");
        // Red;Blue;Red is split on ';', so Red appears twice in the source.
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(issue.getKey(), CASE_ON_HOLD, org.getOrgId(),
                new JSONObject().put("attributes", new JSONObject().put("type", "Case")).put("Tags__c", "Red;Blue;Red"), Set.of("Tags__c"));

        // The value is a set, so the duplicate Red collapses and the result is {Blue, Red}.
        assertEquals(Set.of("Blue", "Red"), tags.getValue(issue));
        // The view lists Blue before Red, each as its own link, joined by a comma.
        assertTrue(jira.getFieldTypes().view(tags, issue).matches("<a [^>]+>Blue</a>, <a [^>]+>Red</a>"));
    }

    @Test
    void linksFieldCountsTheLinkedRecordsAndIsEmptyWithoutThem() throws Exception {
        CustomField links = jira.getFieldTypes().create("Salesforce Links", PLUGIN + "salesforce-links");
        Issue linked = linkedIssue("Two cases", "New");
        // A second Case property on the same issue brings the linked count to 2.
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(linked.getKey(), "500Dx0000000003IAA", org.getOrgId(),
                new JSONObject("{\"attributes\":{\"type\":\"Case\"},\"Status\":\"Closed\"}"), Set.of("Status"));

        assertEquals("2", jira.getFieldTypes().view(links, linked));
        // With no Case property the view is empty text, not 0.
        assertEquals("", jira.getFieldTypes().view(links, issue("Nothing linked")));
    }

    @Test
    void objectLinkFieldConfigPageSavesTheObjectTheFieldThenOffers() throws Exception {
        CustomField field = jira.getFieldTypes().create("Linked Account", PLUGIN + "sf-object-link-field");
        // The admin opens the form from the field's configuration page.
        String configuration = StandIns.get("admin", "/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + field.getIdAsLong()).body();
        // (?s) lets .* span lines; the replace keeps only the /secure/SfObjectLinkFieldConfig path
        // from the link on the configuration page.
        HttpResponse<String> opened = StandIns.get("admin", configuration.replaceAll("(?s).*href=\"[^\"]*(/secure/SfObjectLinkFieldConfig[^\"]+)\".*", "$1"));
        assertEquals(200, opened.statusCode(), opened.body());
        String form = opened.body();

        // The form's atl_token is cut out the same way.
        String token = form.replaceAll("(?s).*name=\"atl_token\" value=\"([^\"]+)\".*", "$1");

        // fieldConfigId takes the field's numeric id, and sfObjectName picks Account.
        HttpResponse<String> saved = StandIns.send("admin", "POST", "/secure/SfObjectLinkFieldConfig.jspa",
                "application/x-www-form-urlencoded", "fieldConfigId=" + field.getIdAsLong() + "&sfObjectName=Account&save=save&atl_token=" + token);

        // A saved form redirects (302) back to the field's configuration page.
        assertEquals(302, saved.statusCode(), saved.body());
        String back = saved.headers().firstValue("Location").orElseThrow();
        assertTrue(back.endsWith("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + field.getIdAsLong()), back);
        // Only the part from /secure/ on is fetched, since StandIns.get is given paths.
        assertTrue(StandIns.get("admin", back.substring(back.indexOf("/secure/"))).body()
                .contains("<strong>Salesforce Object</strong> Account<br>"));
        // The field's view on any issue carries the configured object.
        assertTrue(jira.getFieldTypes().view(field, issue("Offers Account")).contains("data-sf-object=\"Account\""));
    }

    @Test
    void salesforceIssuesFunctionFindsTheIssuesLinkedInTheStore() throws Exception {
        Issue linked = issue("Linked in the store");
        IssueSalesforceService links = jira.getBean(IssueSalesforceService.class);
        // The link goes into the AO store only; no entity property is written.
        links.create(linked.getKey(), "001Dx0000000002IAA", false, false);
        // The entity's name, Globex, lets the function match by name as well as by id.
        jira.getBean(SalesforceEntityService.class).create("001Dx0000000002IAA", "Globex", "http://localhost:8091/001Dx0000000002IAA",
                jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"), "{}");

        // Without arguments the function may return other issues too, so only containment is
        // checked.
        assertTrue(keys(search("issue in salesforceIssues()")).contains(linked.getKey()));
        assertEquals(List.of(linked.getKey()), keys(search("issue in salesforceIssues(\"Globex\")")));
        assertEquals(List.of(linked.getKey()), keys(search("issue in salesforceIssues(001Dx0000000002IAA)")));
    }

    @Test
    void sfqueryFindsTheIssuesTheQueryNamesAndReportsAMalformedOne() throws Exception {
        IssueManager issues = (IssueManager) jira.getHostServices().get(IssueManager.class);
        // Creates TEST issues until TEST-2 exists, the key the On Hold query must return; none is
        // created when it already exists.
        while (!issues.isExistingIssueKey("TEST-2")) {
            issue("Up to TEST-2");
        }

        assertEquals(List.of("TEST-2"), keys(search("issue in sfquery(\"case.Status = 'On Hold'\")")));
        // A condition cut off after = makes the function report its Salesforce failure instead of
        // results.
        JSONObject malformed = search("issue in sfquery(\"case.Status = \")");
        assertTrue(malformed.getJSONArray("errorMessages").getString(0).contains("Failed to get Related Issues from Salesforce."),
                malformed.toString());
    }

    @Test
    void sfqueryRefusesCallsItsValidationRejects() throws Exception {
        // Each call breaks one rule: a SELECT prefix, five arguments, a start page x that is not
        // an integer, and an alias that gives no context.
        assertTrue(error("issue in sfquery(\"select Id from Case\")").startsWith("Error in the JQL Query: Invalid SOQL Condition. "
                + "Condition cannot start with SELECT."));
        assertTrue(error("issue in sfquery(\"a\", \"b\", \"c\", \"d\", \"e\")").contains("expected 'less of '4' arguments"));
        assertTrue(error("issue in sfquery(\"case.Status = 'New'\", x, 1)").contains("Start Page Argument 'x' must be an integer"));
        assertTrue(error("issue in sfquery(NOALIASXXXX1, \"case.Status = 'New'\")").contains("Unexpected error at getting context."));
    }

    @Test
    void conditionAndValidatorBlockAnUnlinkedIssueAndLetALinkedOneThrough() throws Exception {
        // Action 4 gets only the condition, so an issue with no link cannot take it (400).
        jira.getWorkflows().clear();
        jira.getWorkflows().add(4, "issue-salesforce-linked-condition", Map.of());
        Issue unlinked = issue("Not linked");
        assertEquals(400, transition(unlinked, 4).statusCode());

        jira.getWorkflows().clear();
        // Now only the validator is on the action; the refusal carries its message.
        jira.getWorkflows().add(4, "issue-salesforce-linked-validator", Map.of());
        HttpResponse<String> refused = transition(unlinked, 4);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Issue is not linked to any Salesforce Object"), refused.body());

        // The condition is added beside the validator; a linked issue passes both.
        jira.getWorkflows().add(4, "issue-salesforce-linked-condition", Map.of());
        Issue linked = linkedIssue("Linked", "New");
        assertEquals(302, transition(linked, 4).statusCode());
        // After the 302 the issue stands in status 3.
        assertEquals("3", ((IssueManager) jira.getHostServices().get(IssueManager.class)).getIssueObject(linked.getKey()).getStatusObject().getId());
        // Cleared so that later tests start with no modules on action 4.
        jira.getWorkflows().clear();
    }

    @Test
    void postFunctionCreatesTheObjectThroughItsGlobalActionAndReportsAFailure() throws Exception {
        SalesforceStandIn salesforce = StandIns.salesforce();
        // Settings for the org with an empty JSON; the flags are passed as they stand.
        jira.getBean(ZCSalesforceSettingsService.class).create(org, "{}", false, true, true, true);
        // objectCreation for global action 09DDx0000000001MAA maps the Case Subject from the Jira
        // summary.
        jira.getBean(SalesforceConceptService.class).updateConceptSettings(org, "Case",
                "{\"objectCreation\":{\"09DDx0000000001MAA\":{\"fields\":[{\"fieldName\":\"Subject\",\"isVisible\":true,"
                + "\"fieldMapTo\":\"jira\",\"fieldValue\":\"summary\"}]}}}", "1");
        // The Case count before the post function runs, to compare against.
        int cases = salesforce.records("Case").size();
        jira.getWorkflows().clear();
        jira.getWorkflows().add(4, "create-salesforce-object", postFunctionForm("NewCase", "09DDx0000000001MAA"));
        // The transition runs the post function, which adds one Case whose Subject is the issue's
        // summary.
        assertEquals(302, transition(issue("Create a case"), 4).statusCode());
        assertEquals(cases + 1, salesforce.records("Case").size());
        assertTrue(salesforce.records("Case").stream().anyMatch(c -> "Create a case".equals(c.optString("Subject"))));

        Path mails = jira.getData().mail.getFolder();
        // Counts the mail files already there, or 0 when the folder does not exist yet.
        int sent = Files.isDirectory(mails) ? Files.list(mails).toList().size() : 0;
        jira.getWorkflows().clear();
        // This global action has no objectCreation entry, so creation fails.
        jira.getWorkflows().add(4, "create-salesforce-object", postFunctionForm("LogACaseNote", "09DDx0000000003MAA"));
        Issue failing = issue("Not configured");
        // The transition still succeeds (302) even though no Case is made.
        assertEquals(302, transition(failing, 4).statusCode());
        jira.getWorkflows().clear();
        assertEquals(cases + 1, salesforce.records("Case").size());
        List<Path> mailed = Files.list(mails).sorted().toList();
        assertEquals(sent + 1, mailed.size());
        // The last file in name order must be addressed to the email configured in the form.
        assertTrue(Files.readString(mailed.get(mailed.size() - 1)).contains("To: ops@example.com"));
        // The activity can arrive after the transition returns, so this polls every 50 ms for up
        // to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (jira.getServices().activities.posted().stream().noneMatch(a -> a.toString().contains(failing.getKey()))) {
            assertTrue(System.currentTimeMillis() < deadline, "no activity posted for " + failing.getKey());
            Thread.sleep(50);
        }
    }

    private static Map<String, String[]> postFunctionForm(String globalAction, String globalActionId) {
        // Each value is a String[], as request parameters are: connection alias and id, the global
        // action, its target Case, and the failure email.
        return Map.of("sfConnection", new String[] {StandIns.ORG_ALIAS}, "sfConnectionId", new String[] {org.getOrgId()},
                "sfGlobalAction", new String[] {globalAction}, "sfGlobalActionLabel", new String[] {globalAction},
                "sfGlobalActionTarget", new String[] {"Case"}, "sfGlobalActionId", new String[] {globalActionId},
                "sfGlobalActionEmailEnabled", new String[] {"true"}, "sfGlobalActionEmail", new String[] {"ops@example.com"});
    }

    private static HttpResponse<String> transition(Issue issue, int action) throws Exception {
        // The token is taken while user is logged in, then the login is cleared before the request
        // is sent as user.
        jira.getUsers().setLoggedInUser(jira.getUsers().get("user"));
        String token = Users.token();
        jira.getUsers().setLoggedInUser(null);
        // Issue id, action and token all go in the query; there is no content type or body.
        return StandIns.send("user", "POST", "/secure/WorkflowUIDispatcher.jspa?id=" + issue.getId() + "&action=" + action
                + "&atl_token=" + token, null, null);
    }

    private static JSONObject search(String jql) throws Exception {
        // The issue navigator replies with JSON for the encoded JQL; failures come back as
        // errorMessages.
        return new JSONObject(StandIns.get("user", "/issues/?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8)).body());
    }

    private static String error(String jql) throws Exception {
        // The first error message of a rejected query.
        return search(jql).getJSONArray("errorMessages").getString(0);
    }

    private static List<String> keys(JSONObject found) throws Exception {
        // issues holds keys as strings, which are copied in order.
        JSONArray issues = found.getJSONArray("issues");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < issues.length(); i++) {
            keys.add(issues.getString(i));
        }
        return keys;
    }

    /** An issue linked to the Case on hold, whose record says the status given. */
    private static Issue linkedIssue(String summary, String status) throws Exception {
        Issue issue = issue(summary);
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(issue.getKey(), CASE_ON_HOLD, org.getOrgId(),
                new JSONObject().put("attributes", new JSONObject().put("type", "Case")).put("Status", status), Set.of("Status"));
        return issue;
    }

    private static Issue issue(String summary) {
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        // Always project TEST and issue type 10000, created with a null user.
        IssueInputParameters input = issues.newIssueInputParameters().setProjectId(jira.getData().projects
                .getProjectObjByKey("TEST").getId()).setIssueTypeId("10000").setSummary(summary);
        return issues.create(null, issues.validateCreate(null, input)).getIssue();
    }
}
