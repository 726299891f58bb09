package com.quatatia.salesforce.data;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.CryptoManager;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import standin.jira.JiraStandIn;
import standin.salesforce.SalesforceStandIn;

/** What the data jobs' tests share: a connected org, issues, the admin's pages and posts. */
final class DataTests {
    static final String KEY = "3MVG9StandInConsumerKey";
    static final String SECRET = "StandInConsumerSecret";

    /** Whether connect() made the connection (then disconnect() takes it away again). */
    private static boolean connectedHere;

    private DataTests() {
    }

    /**
     * The stand-in's one org: connected once for all tests, as the admin's OAuth web-server flow does (under the alias
     * the core services' test gives it, since a second alias can't take the same org).
     */
    static ZSfContext connect() throws Exception {
        String alias = "CORE";
        JiraStandIn jira = StandIns.jira();
        List<ZSfContext> connected = jira.getBean(ZSfContextService.class).getAllSfContexts();
        if (!connected.isEmpty()) {
            return connected.get(0);
        }
        SalesforceStandIn salesforce = StandIns.salesforce();
        SalesforceCredentialsService credentials = jira.getBean(SalesforceCredentialsService.class);
        jira.getBean(CryptoManager.class).generateNewKeyset();
        credentials.saveEcaCredentials(alias, KEY, SECRET);
        String redirect = jira.getBaseUrl() + "/plugins/servlet/oauth/_callback";
        String authorize = salesforce.baseUrl() + "/services/oauth2/authorize?response_type=code&client_id=" + KEY
                + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8);
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorize)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        JSONObject token = jira.getBean(SalesforceResourceService.class).retrieveOAuthCredentials(KEY, SECRET,
                salesforce.baseUrl(), location.replaceAll(".*[?&]code=([^&]*).*", "$1"), redirect);
        ZCSalesforceConnection connection = credentials.saveCredentials(token.getString("access_token"),
                token.getString("instance_url"), token.getString("refresh_token"), token.getString("id"), false,
                "admin@acme.com", token.getString("id").split("/")[4], "Acme", alias, null, null, salesforce.baseUrl());
        credentials.attachConnectionToECA(connection, alias);
        connectedHere = true;
        return jira.getBean(ZSfContextService.class).getSfContextByOrgAlias(alias);
    }

    /** Leaves no org connected by connect(), so the next test class connects its own. */
    static void disconnect() {
        if (connectedHere) {
            JiraStandIn jira = StandIns.jira();
            jira.getBean(ZCSalesforceSettingsService.class).deleteAll();
            jira.getBean(ZCSalesforceECAService.class).deleteAll();
            jira.getBean(ZCSalesforceConnectionService.class).deleteAll();
            connectedHere = false;
        }
    }

    static Issue createIssue(String summary) {
        JiraStandIn jira = StandIns.jira();
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        IssueInputParameters input = issues.newIssueInputParameters().setIssueTypeId("10000").setSummary(summary)
                .setProjectId(jira.getData().projects.getProjectObjByKey("TEST").getId());
        return issues.create(null, issues.validateCreate(null, input)).getIssue();
    }

    /** The admin's XSRF token, as the page at the path hands it to its forms. */
    static String token(String path) throws Exception {
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(StandIns.get("admin", path).body());
        return token.find() ? token.group(1) : null;
    }

    /** A form post as admin. */
    static <T> HttpResponse<T> post(String path, Map<String, String> form, HttpResponse.BodyHandler<T> body) throws Exception {
        String encoded = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return HttpClient.newHttpClient().send(admin(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encoded)).build(), body);
    }

    /** A multipart post as admin: the fields, then one file under the given field name. */
    static HttpResponse<String> upload(String path, Map<String, String> fields, String fileField, String fileName, byte[] file)
            throws Exception {
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        fields.forEach((name, value) -> head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[start.length + file.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(file, 0, body, start.length, file.length);
        System.arraycopy(end, 0, body, start.length + file.length, end.length);
        return HttpClient.newHttpClient().send(admin(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder admin(String path) {
        return HttpRequest.newBuilder(URI.create(StandIns.jira().getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    }
}
