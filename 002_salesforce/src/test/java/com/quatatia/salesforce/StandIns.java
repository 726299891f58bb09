package com.quatatia.salesforce;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.CryptoManager;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import standin.jira.JiraStandIn;
import standin.salesforce.SalesforceStandIn;

/**
 * Starts the Jira stand-in with the plug-in once for all tests (fresh Jira home, free ports), and sends it requests as
 * one of its users.
 */
public final class StandIns {
    /** The External Client App the admin saves for the Salesforce stand-in's org. */
    public static final String ECA_KEY = "3MVG9StandInConsumerKey";
    public static final String ECA_SECRET = "StandInConsumerSecret";
    public static final String ORG_ALIAS = "CORE";

    private static JiraStandIn jira;
    private static SalesforceStandIn salesforce;
    private static ZSfContext org;

    private StandIns() {
    }

    public static synchronized JiraStandIn jira() {
        if (jira == null) {
            try {
                salesforce = SalesforceStandIn.start(0);
                int port;
                try (ServerSocket free = new ServerSocket(0)) {
                    port = free.getLocalPort();
                }
                jira = JiraStandIn.start(Files.createTempDirectory("jira-home"), port);
            } catch (Exception e) {
                throw new IllegalStateException("The Jira stand-in did not start", e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                jira.stop();
                salesforce.stop();
            }));
        }
        return jira;
    }

    public static synchronized SalesforceStandIn salesforce() {
        jira();
        return salesforce;
    }

    /**
     * The Salesforce stand-in's org, connected once as the admin does it: an External Client App saved, the OAuth
     * web-server flow, the connection saved and attached to the App; again when a test logged it out.
     */
    public static synchronized ZSfContext org() throws Exception {
        ZCSalesforceConnectionService connections = jira().getBean(ZCSalesforceConnectionService.class);
        if (org != null && connections.findById(org.getId()) == null) {
            // A restore of the configuration stores the connection again, in a new row; a logout removes it.
            org = connections.findByOrgId(org.getOrgId()) == null ? null
                    : jira.getBean(ZSfContextService.class).getSfContextByOrgAlias(ORG_ALIAS);
        }
        if (org == null) {
            SalesforceCredentialsService credentials = jira().getBean(SalesforceCredentialsService.class);
            jira.getBean(CryptoManager.class).generateNewKeyset();
            credentials.saveEcaCredentials(ORG_ALIAS, ECA_KEY, ECA_SECRET);
            String redirect = jira.getBaseUrl() + "/plugins/servlet/oauth/_callback";
            HttpResponse<String> authorized = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(salesforce.baseUrl()
                    + "/services/oauth2/authorize?response_type=code&client_id=" + ECA_KEY + "&redirect_uri="
                    + URLEncoder.encode(redirect, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
            String code = authorized.headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]code=([^&]*).*", "$1");
            JSONObject token = jira.getBean(SalesforceResourceService.class).retrieveOAuthCredentials(ECA_KEY, ECA_SECRET,
                    salesforce.baseUrl(), code, redirect);
            String orgId = token.getString("id").split("/")[4];
            ZCSalesforceConnection connection = credentials.saveCredentials(token.getString("access_token"), token.getString("instance_url"),
                    token.getString("refresh_token"), token.getString("id"), false, "admin@acme.com", orgId, "Acme", ORG_ALIAS, null, null,
                    salesforce.baseUrl());
            credentials.attachConnectionToECA(connection, ORG_ALIAS);
            org = jira.getBean(ZSfContextService.class).getSfContextByOrgAlias(ORG_ALIAS);
        }
        return org;
    }

    /** A request to a path under /jira as the user (admin or user, password = name), or anonymous when user is null. */
    public static HttpResponse<String> send(String user, String method, String path, String contentType, String body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jira().getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String user, String path) throws Exception {
        return send(user, "GET", path, null, null);
    }
}
