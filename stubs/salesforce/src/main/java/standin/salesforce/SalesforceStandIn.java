// Stands in for a Salesforce org with the zsfjira package installed: an HTTP server on 127.0.0.1 over in-memory records.
package standin.salesforce;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by {@link #main} (port from the system property {@code salesforce.port}, default 8091) or in-process
 * by {@link #start(int)}. Its records are seeded from {@code salesforce-data.json} on the classpath; the token
 * answer's {@code instance_url} is this server's own base URL, so every later call comes back here.
 */
public final class SalesforceStandIn {
    private static final Pattern DATA = Pattern.compile("^(?:/services/data/v\\d+\\.\\d+)+(/.*)$");
    private static final String APEX = "/services/apexrest/zsfjira";

    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread thread = new Thread(r, "salesforce-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;
    private final String base;
    private final Store store;
    private final OAuth oauth;
    private final DataApi data;
    private final PackageApi pkg;

    private SalesforceStandIn(int port) throws IOException {
        try (InputStream in = SalesforceStandIn.class.getResourceAsStream("/salesforce-data.json")) {
            store = new Store(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        oauth = new OAuth(store);
        data = new DataApi(store, this);
        pkg = new PackageApi(store, data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        base = "http://localhost:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        SalesforceStandIn standIn = start(Integer.parseInt(System.getProperty("salesforce.port", "8091")));
        System.out.println("Salesforce stand-in on " + standIn.baseUrl());
    }

    /** Starts a stand-in seeded from the data file; port 0 takes a free one. */
    public static SalesforceStandIn start(int port) throws IOException {
        SalesforceStandIn standIn = new SalesforceStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /** http://localhost:port, the custom domain to log in with and the instance URL the token answer gives. */
    public String baseUrl() {
        return base;
    }

    /** A copy of the record with that id (15 or 18 characters), or null. */
    public synchronized JSONObject record(String id) {
        JSONObject record = store.get(id);
        return record == null ? null : new JSONObject(record.toString());
    }

    /** Copies of all records of an sObject type, in the order they were made. */
    public synchronized List<JSONObject> records(String sobjectType) {
        List<JSONObject> copies = new ArrayList<>();
        store.all(sobjectType).forEach(r -> copies.add(new JSONObject(r.toString())));
        return copies;
    }

    /** Ends every session, as a timeout does: the next call gets 401 INVALID_SESSION_ID until a refresh. */
    public synchronized void expireSessions() {
        oauth.expire();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            answer = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query),
                    body, exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Z-Connection-Id"));
        } catch (RuntimeException e) {
            answer = Answer.json(500, new JSONArray().put(new JSONObject().put("errorCode", "UNKNOWN_EXCEPTION").put("message", String.valueOf(e))));
        }
        if (answer.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        answer.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** One call, from the socket or from a composite request. */
    synchronized Answer dispatch(String method, String uri, String body, String authorization, String connectionId) {
        int q = uri.indexOf('?');
        String path = q < 0 ? uri : uri.substring(0, q);
        Map<String, String> params = form(q < 0 ? "" : uri.substring(q + 1));
        try {
            if (path.equals("/services/oauth2/authorize")) {
                return oauth.authorize(params);
            }
            if (path.equals("/services/oauth2/token") && method.equals("POST")) {
                return oauth.token(form(body), base);
            }
            if (path.equals("/services/oauth2/revoke")) {
                params.putAll(form(body));
                return oauth.revoke(params);
            }
            String user = oauth.user(authorization);
            if (user == null) {
                return Answer.error(new ApiError(401, "INVALID_SESSION_ID", "Session expired or invalid"));
            }
            if (path.startsWith("/id/")) {
                return oauth.identity(path, base);
            }
            if (path.startsWith(APEX + "/")) {
                return pkg.handle(method, path.substring(APEX.length()), params, body, user, connectionId);
            }
            Matcher m = DATA.matcher(path);
            return m.matches() ? data.handle(method, m.group(1), params, body, user, authorization) : DataApi.notFound();
        } catch (ApiError e) {
            return Answer.error(e);
        } catch (JSONException e) {
            return Answer.error(new ApiError(400, "JSON_PARSER_ERROR", e.getMessage()));
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s.replace('+', ' ');
        }
    }
}
