/*
 * Takes the Salesforce Authentication page through the life of one connection, in a fixed order:
 * adding an app, logging in by OAuth with PKCE, calling the REST resources that read the stored
 * connection, re-authenticating, renaming and logging out. Each test relies on the rows the one
 * before it leaves, so @Order fixes the sequence and start first clears every connection, app,
 * settings and concept row. The Add form is filled in an HtmlUnit browser so that the page's own
 * script sends it. The login is replayed with plain HTTP calls to the org's authorize endpoint and
 * then to Jira's callback.
 */
package com.quatatia.salesforce.jira.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.ZAuthenticationResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceIdentityResource;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIdentityBean;
import com.quatatia.salesforce.service.CryptoManager;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.ZSfContextService;
import jakarta.servlet.http.HttpServletRequest;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import standin.jira.JiraStandIn;

/** The admin connects the stand-in org on the Salesforce Authentication page, edits the connection and logs it out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureSalesforceTest {
    /**
     * The org id that the login returns; the stored rows are looked up by it.
     */
    private static final String ORG = "00DDx0000000001MAA";
    private static final String PAGE = "/secure/ZConfigureSalesforce.jspa";
    /**
     * Base path of the internal REST resource that the page's script calls; the tests append ids
     * and actions to it.
     */
    private static final String REST = "/rest/quatatia-sf/1.0/internal/salesforce_configuration/";

    private static JiraStandIn jira;
    private static ZCSalesforceConnectionService connections;
    private static ZCSalesforceECAService ecas;

    /** No connection, as in a new Jira (StandIns.org connects the stand-in's one org again after), and an encryption key. */
    @BeforeAll
    static void start() throws Exception {
        jira = StandIns.jira();
        connections = jira.getBean(ZCSalesforceConnectionService.class);
        ecas = jira.getBean(ZCSalesforceECAService.class);
        // Every row is removed so the first test starts with no connection. The crypto key is
        // generated only if none exists yet.
        jira.getBean(SalesforceConceptService.class).removeAll();
        jira.getBean(ZCSalesforceSettingsService.class).deleteAll();
        ecas.deleteAll();
        connections.deleteAll();
        CryptoManager crypto = jira.getBean(CryptoManager.class);
        if (!crypto.existsCryptoKey()) {
            crypto.generateNewKeyset();
        }
    }

    @Test
    @Order(1)
    void anAddedAppLogsInToTheOrgAndItsConnectionIsListed() throws Exception {
        assertTrue(StandIns.get("admin", "/secure/admin/AdminSummary.jspa").body().contains(PAGE));
        String page;
        try (WebClient browser = new WebClient()) {
            // HtmlUnit sends Basic auth as the admin on each request, and the fetch polyfill lets
            // the page's fetch calls run inside HtmlUnit.
            browser.addRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
            browser.getOptions().setFetchPolyfillEnabled(true);
            page = add(browser, "core", StandIns.ECA_KEY, StandIns.ECA_SECRET).getWebResponse().getContentAsString();
            // The same alias again, with other credentials, is refused with a message naming it as
            // CORE, and ecas still counts one app afterwards.
            HtmlPage again = add(browser, "core", "other", "other");
            assertEquals("Org Alias CORE is already in use.", again.getHtmlElementById("message").getTextContent());
        }
        assertEquals(1, ecas.count());
        // The newly added app is shown as not connected until the login below.
        assertTrue(page.contains("data-source=\"not_connected\""), page);

        String domain = StandIns.salesforce().baseUrl();
        // The state given to authorize comes back on the callback's redirect to the page, so the
        // path starts with PAGE?sandbox=false&orgAlias=CORE&code=.
        String back = logIn(page, "sandbox=false&orgAlias=" + find(page, "data-org-alias=\"([^\"]+)\"") + "&customDomain=" + domain);
        assertTrue(back.startsWith(PAGE + "?sandbox=false&orgAlias=CORE&code="), back);

        // Following that path finishes the login, and the page then lists the connection by org id
        // and by the login's username.
        String listed = StandIns.get("admin", back).body();
        assertTrue(listed.contains("data-org-id=\"" + ORG + "\""), listed);
        assertTrue(listed.contains("integration@standin.example"), listed);
        ZCSalesforceConnection connection = connections.findByOrgId(ORG);
        ZSfContext org = jira.getBean(ZSfContextService.class).getSfContextByOrgId(ORG);
        String accessToken = jira.getBean(SalesforceCredentialsService.class).getCredentials(org).getAccessToken();
        // The stored access token does not contain the token that the credentials service hands
        // out, so the row holds it in some other form.
        assertFalse(connection.getAccessToken().contains(accessToken));
        assertEquals(domain, connection.getCustomDomain());
        // Connecting the org also stores its Case concept.
        assertNotNull(jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case"));
    }

    @Test
    @Order(2)
    void authInfoAndIdentityAnswerFromTheStoredConnectionBehindTheLicenceCheck() throws Exception {
        // Over HTTP both resources answer 401, so the test calls the resource beans directly with
        // a request whose Z-Org-Id header names the org.
        assertEquals(401, StandIns.get("admin", "/rest/quatatia-sf/1.0/auth/info").statusCode());
        assertEquals(401, StandIns.send("admin", "POST", "/rest/quatatia-sf/1.0/salesforce/identity", "application/json", "{}").statusCode());

        ZSalesforceIdentityBean identity = new ZSalesforceIdentityBean();
        identity.setOrganizationId(ORG);
        identity.setConnectionId("a0BDx0000000001");
        ZSalesforceIdentityResource identityResource = (ZSalesforceIdentityResource) jira.createBean(ZSalesforceIdentityResource.class);
        // Saving an identity whose org id matches the header answers 204; a different org id makes
        // the resource throw a RESTException with status 403.
        assertEquals(204, identityResource.saveSalesforceIdentity(identity, request(ORG)).getStatus());
        identity.setOrganizationId("00DDx0000000002MAA");
        assertEquals(403, assertThrowsRest(() -> identityResource.saveSalesforceIdentity(identity, request(ORG))));

        ZAuthenticationResource auth = (ZAuthenticationResource) jira.createBean(ZAuthenticationResource.class);
        // getPluginInfo answers from the stored connection, including the connection id saved just
        // above.
        JSONObject info = new JSONObject((String) auth.getPluginInfo(request(ORG)).getEntity());
        assertEquals("integration@standin.example", info.getString("username"));
        assertEquals("a0BDx0000000001", info.getString("connectionId"));
    }

    @Test
    @Order(3)
    void reAuthenticatingReplacesTheTokensOfTheSameConnection() throws Exception {
        ZCSalesforceConnection before = connections.findByOrgId(ORG);
        String page = StandIns.get("admin", PAGE).body();
        // Re-authentication puts orgId into the state and uses the page's data-login-url as the
        // custom domain.
        String back = logIn(page, "sandbox=false&orgAlias=CORE&orgId=" + ORG + "&customDomain=" + find(page, "data-login-url=\"([^\"]+)\""));
        assertTrue(StandIns.get("admin", back).body().contains("data-org-id=\"" + ORG + "\""));

        ZCSalesforceConnection after = connections.findByOrgId(ORG);
        // The same row is updated: its id and connection id stay, the refresh token is replaced
        // and there is still only one connection.
        assertEquals(before.getID(), after.getID());
        assertEquals("a0BDx0000000001", after.getConnectionId());
        assertFalse(before.getRefreshToken().equals(after.getRefreshToken()));
        assertEquals(1, connections.listAll().size());
    }

    @Test
    @Order(4)
    void aConnectionsAliasIsEditedButNotToOneInUse() throws Exception {
        // Posts the Add form directly to add a second app, SPARE, so that its alias is taken when
        // the update below tries to use it.
        form(PAGE, "zRawOrgAliasInput=SPARE&zOauthClientKeyNew=other&zOauthClientSecretNew=other");
        int ecaId = ecas.findByOrgAlias("CORE").getID();
        assertEquals("true", StandIns.get("admin", REST + "validate_org_alias?orgAlias=SPARE").body());
        HttpResponse<String> refused = update(ecaId, "SPARE");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Alias for Salesforce org is in use"), refused.body());

        // An alias that is free is accepted with 204 and written to both the app row and the
        // connection row.
        assertEquals(204, update(ecaId, "EDITED").statusCode());
        assertEquals("EDITED", ecas.findById(ecaId).getOrgAlias());
        assertEquals("EDITED", connections.findByOrgId(ORG).getOrgAlias());
    }

    @Test
    @Order(5)
    void loggingOutRemovesTheRowsThoughTheRevokeFails() throws Exception {
        int spare = ecas.findByOrgAlias("SPARE").getID();
        // SPARE never logged in, so logging it out with source not_connected answers 204.
        assertEquals(204, logout(spare, "{\"source\":\"not_connected\"}").statusCode());
        int ecaId = ecas.findByOrgAlias("EDITED").getID();
        ZSfContext org = jira.getBean(ZSfContextService.class).getSfContextByOrgId(ORG);

        // The revoke goes to login.salesforce.com, out of reach here: the answer says so, the rows are gone all the same.
        HttpResponse<String> loggedOut = logout(ecaId, "{\"source\":\"connected\",\"orgId\":\"" + ORG + "\"}");
        assertEquals(400, loggedOut.statusCode());
        assertTrue(loggedOut.body().contains("Could not revoke refresh token"), loggedOut.body());
        assertNull(connections.findByOrgId(ORG));
        assertEquals(0, ecas.count());
        // The org's concepts are removed along with the connection and the app.
        assertTrue(jira.getBean(SalesforceConceptService.class).listAll(org).isEmpty());
    }

    /**
     * What the page's script does on "Log in" or "Re-authenticate": a PKCE challenge, then the browser to the login
     * host's authorize, back through the callback servlet; returns where that sends the browser.
     */
    private static String logIn(String page, String state) throws Exception {
        // The body of the answer is the challenge itself, sent to authorize with method S256.
        String challenge = StandIns.send("admin", "POST", REST + "generate_code_challenge", "application/json", "{}").body();
        // The client id and redirect URL are read from the page's data-client-id and its script's
        // redirectUrl. The authorize answer must be a 302, and its Location points to Jira's
        // callback.
        String authorized = location(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandIns.salesforce().baseUrl()
                + "/services/oauth2/authorize?response_type=code&client_id=" + find(page, "data-client-id=\"([^\"]+)\"")
                + "&redirect_uri=" + enc(find(page, "redirectUrl = \"([^\"]+)\"")) + "&code_challenge=" + challenge
                + "&code_challenge_method=S256&state=" + enc(state))).build(), HttpResponse.BodyHandlers.ofString()));
        // Removing Jira's base URL gives the callback path for StandIns.get. Removing "/jira" from
        // the callback's Location turns "/jira/secure/ZConfigureSalesforce.jspa?…" into a path
        // starting with PAGE.
        return location(StandIns.get("admin", authorized.substring(jira.getBaseUrl().length()))).substring("/jira".length());
    }

    /** The admin fills the page's Add form and presses Add; the page the browser then shows. */
    private static HtmlPage add(WebClient browser, String alias, String key, String secret) throws Exception {
        // type() enters the text as keystrokes, so the page's script sees the values in the
        // add-eca inputs.
        HtmlForm form = ((HtmlPage) browser.getPage(jira.getBaseUrl() + PAGE)).getHtmlElementById("add-eca");
        form.getInputByName("zRawOrgAliasInput").type(alias);
        form.getInputByName("zOauthClientKeyNew").type(key);
        form.getInputByName("zOauthClientSecretNew").type(secret);
        form.getOneHtmlElementByAttribute("button", "type", "submit").click();
        // Waits up to 5000 ms for the script to finish, then returns whatever page it left in the
        // window.
        browser.waitForBackgroundJavaScript(5000);
        return (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
    }

    private static HttpResponse<String> form(String path, String body) throws Exception {
        return StandIns.send("admin", "POST", path, "application/x-www-form-urlencoded", body);
    }

    private static HttpResponse<String> update(int ecaId, String alias) throws Exception {
        return StandIns.send("admin", "POST", REST + ecaId + "/update", "application/json",
                "{\"source\":\"connected\",\"orgId\":\"" + ORG + "\",\"orgAlias\":\"" + alias + "\"}");
    }

    private static HttpResponse<String> logout(int ecaId, String body) throws Exception {
        return StandIns.send("admin", "POST", REST + ecaId + "/logout", "application/json", body);
    }

    private static int assertThrowsRest(Executable call) {
        // Fails unless the call throws RESTException, and returns the status that the exception's
        // response carries.
        return assertThrows(RESTException.class, call).getResponse().getStatus();
    }

    private static String location(HttpResponse<String> response) {
        // Asserts a 302, with the body as the failure message, before reading Location.
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static String find(String page, String regex) {
        // Returns group 1 of the first match; fails, naming the regex, when there is none.
        Matcher matcher = Pattern.compile(regex).matcher(page);
        assertTrue(matcher.find(), regex);
        return matcher.group(1);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A request from the Salesforce package of the org. */
    private static HttpServletRequest request(String orgId) {
        // The proxy returns orgId for getHeader("Z-Org-Id") and null for every other call.
        return (HttpServletRequest) Proxy.newProxyInstance(ConfigureSalesforceTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeader") && "Z-Org-Id".equals(args[0]) ? orgId : null);
    }
}
