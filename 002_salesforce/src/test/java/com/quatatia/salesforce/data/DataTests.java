/*
 * Shared static helpers for the data job tests, all working against the Jira and Salesforce that
 * StandIns provides. integrateCases and integrateCasesAsBefore form a pair: the first writes a
 * fixed Case metadata and returns what was there, and the second takes that value back to restore
 * or delete the concept. salesforceRecord gets a fresh access token from salesforceSession for
 * each record it posts, so every record goes through a full OAuth code exchange. token, post and
 * upload drive the admin pages: a page is fetched for its atl_token, then a form or multipart body
 * is sent with the Basic authorization that admin adds.
 */
package com.quatatia.salesforce.data;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.jira.JiraStandIn;

/** What the data jobs' tests share: issues, the admin's pages and posts. */
final class DataTests {
    /**
     * Holds only static helpers, so no instance is made.
     */
    private DataTests() {
    }

    /** Drops the settings whose org is no longer connected (other tests leave some): a backup can't hold them. */
    static void dropSettingsOfGoneOrgs() {
        // The ActiveObjects store is cast from what the host services map returns.
        ActiveObjects ao = (ActiveObjects) StandIns.jira().getHostServices().get(ActiveObjects.class);
        // Every settings row with a null connection is deleted straight through ActiveObjects;
        // rows with a connection stay.
        StandIns.jira().getBean(ZCSalesforceSettingsService.class).listAll().stream()
                .filter(settings -> settings.getSalesforceConnection() == null).forEach(ao::delete);
    }

    /**
     * The admin has integrated Cases of the org, sharing their subject and status with Jira. Returns the metadata
     * Cases had (null when not integrated), for integrateCasesAsBefore.
     */
    static String integrateCases(ZSfContext org) {
        SalesforceConceptService concepts = StandIns.jira().getBean(SalesforceConceptService.class);
        SalesforceConcept cases = concepts.findBySfAndConcept(org, "Case");
        // Two fields, Subject as a string and Status as a picklist, are both listed under
        // sharedFields; the same text is written whether the concept is new or existing.
        String metadata = "{\"label\":\"Case\",\"fields\":[{\"name\":\"Subject\",\"label\":\"Subject\",\"type\":\"string\"},"
                + "{\"name\":\"Status\",\"label\":\"Status\",\"type\":\"picklist\"}],"
                + "\"sharedFields\":[{\"name\":\"Subject\"},{\"name\":\"Status\"}]}";
        // With no Case concept yet, it is created and null is returned, which tells
        // integrateCasesAsBefore to delete it again.
        if (cases == null) {
            concepts.create(org, "Case", metadata);
            return null;
        }
        // An existing concept is overwritten in place, and the metadata read from the concept
        // found above is handed back for restoring.
        concepts.updateConceptMetadata(org, "Case", metadata);
        return cases.getMetadata();
    }

    static void integrateCasesAsBefore(ZSfContext org, String metadata) {
        SalesforceConceptService concepts = StandIns.jira().getBean(SalesforceConceptService.class);
        // Null means integrateCases created the concept, so it is removed; any other value is
        // written back as the concept's metadata.
        if (metadata == null) {
            concepts.deleteByConcept(org, "Case");
        } else {
            concepts.updateConceptMetadata(org, "Case", metadata);
        }
    }

    /** Waits (10 s at most) until no process of the plug-in runs. */
    static void awaitTheProcess() throws InterruptedException {
        ZSharedProcessService processes = StandIns.jira().getBean(ZSharedProcessService.class);
        // Polls at most 100 times with 100 ms sleeps, about 10 s; if the process still runs after
        // that it returns without failing, so callers check the outcome themselves.
        for (int i = 0; i < 100 && processes.getRunningProcess(); i++) {
            Thread.sleep(100);
        }
    }

    /** A new session of the org's user in the Salesforce stand-in, through the OAuth web-server flow. */
    static String salesforceSession() throws Exception {
        String base = StandIns.salesforce().baseUrl();
        String redirect = StandIns.jira().getBaseUrl() + "/plugins/servlet/oauth/_callback";
        // A default HttpClient does not follow redirects, so the authorize call's redirect reply
        // is read and its Location header kept; with no Location, orElseThrow throws.
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/services/oauth2/authorize"
                + "?response_type=code&client_id=" + StandIns.ECA_KEY + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        // The regex keeps only the code parameter of the redirect, e.g.
        // .../_callback?code=abc&state=x gives abc; the same redirect URI is sent again for the
        // exchange, and the access_token of the reply is returned.
        return StandIns.jira().getBean(SalesforceResourceService.class).retrieveOAuthCredentials(StandIns.ECA_KEY,
                StandIns.ECA_SECRET, base, location.replaceAll(".*[?&]code=([^&]*).*", "$1"), redirect).getString("access_token");
    }

    /** Makes a record in the Salesforce stand-in through its data API, as the org's user; returns its id. */
    static String salesforceRecord(String type, JSONObject fields) throws Exception {
        // Posts the fields as JSON to the sobjects endpoint of the type, authorized by a bearer
        // token from a new session.
        HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandIns.salesforce().baseUrl()
                + "/services/data/v56.0/sobjects/" + type)).header("Authorization", "Bearer " + salesforceSession())
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // The id is taken from the JSON body of the reply.
        return new JSONObject(created.body()).getString("id");
    }

    static Issue createIssue(String summary) {
        // Project TEST is the default.
        return createIssue(summary, "TEST");
    }

    static Issue createIssue(String summary, String projectKey) {
        JiraStandIn jira = StandIns.jira();
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        // Issue type 10000 and the project's id, looked up by key; the issue is created with a
        // null user.
        IssueInputParameters input = issues.newIssueInputParameters().setIssueTypeId("10000").setSummary(summary)
                .setProjectId(jira.getData().projects.getProjectObjByKey(projectKey).getId());
        // validateCreate runs first because create takes its result.
        return issues.create(null, issues.validateCreate(null, input)).getIssue();
    }

    /** The admin's XSRF token, as the page at the path hands it to its forms. */
    static String token(String path) throws Exception {
        // Finds the first atl_token hidden input in the page fetched as admin; returns null when
        // the page has none.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(StandIns.get("admin", path).body());
        return token.find() ? token.group(1) : null;
    }

    /** A form post as admin. */
    static <T> HttpResponse<T> post(String path, Map<String, String> form, HttpResponse.BodyHandler<T> body) throws Exception {
        // Only values are URL-encoded and keys go as given, so {Note: "a b"} becomes Note=a+b;
        // pairs join with & in the map's iteration order.
        String encoded = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        // The body handler is the caller's, so each caller picks how the reply is read.
        return HttpClient.newHttpClient().send(admin(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encoded)).build(), body);
    }

    /** A multipart post as admin: the fields, then one file under the given field name. */
    static HttpResponse<String> upload(String path, Map<String, String> fields, String fileField, String fileName, byte[] file)
            throws Exception {
        // A random UUID is the boundary that separates the parts.
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        // Each field becomes its own part: a boundary line, Content-Disposition with the name, a
        // blank line, then the value.
        fields.forEach((name, value) -> head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        // The file part's header goes last, with the filename and an octet-stream type; the file's
        // bytes follow it.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Head, file and closing boundary are copied back to back; with a 100-byte head, a 5-byte
        // file and the 44-byte end, they land at offsets 0, 100 and 105 of a 149-byte body.
        byte[] body = new byte[start.length + file.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(file, 0, body, start.length, file.length);
        System.arraycopy(end, 0, body, start.length + file.length, end.length);
        // The content type carries the same boundary so the server can split the parts.
        return HttpClient.newHttpClient().send(admin(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a request to the path under Jira's base URL with Basic authorization for admin;
     * callers add the method and body.
     */
    private static HttpRequest.Builder admin(String path) {
        return HttpRequest.newBuilder(URI.create(StandIns.jira().getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    }
}
