package com.quatatia.salesforce;

import java.net.ServerSocket;
import java.net.URI;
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
    private static JiraStandIn jira;
    private static SalesforceStandIn salesforce;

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
