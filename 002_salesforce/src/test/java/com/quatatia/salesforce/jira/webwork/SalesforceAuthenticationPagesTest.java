/*
 * Drives the plug-in's admin pages over HTTP through the StandIns helpers, as "admin", as "user"
 * or with no user, and checks what each page renders and what it stores. A one-time setup makes
 * sure a crypto keyset exists before any test runs. The OAuth client test first scrapes the form's
 * atl_token and shows that a POST without it gets 403. It then saves with the token and checks
 * both the placeholder echoed on the page and the encrypted stored value. The other tests follow
 * redirects by hand, cutting the base URL or the "/jira" context path off each Location header
 * before requesting it.
 */
package com.quatatia.salesforce.jira.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.CryptoManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pages around a connection: the OAuth client settings, a refused authorization, the missing-token page. */
class SalesforceAuthenticationPagesTest {
    /**
     * Action path of the client settings page. Replacing ".jspa" with "!default.jspa" gives the
     * view that renders the form without saving.
     */
    private static final String CLIENT = "/secure/ZSalesforceOAuthClientConfiguration.jspa";

    /** The page serves only once the encryption key exists. */
    @BeforeAll
    static void encryptionKey() throws Exception {
        CryptoManager crypto = StandIns.jira().getBean(CryptoManager.class);
        // The keyset is generated only when none exists, so a keyset already made in this shared
        // Jira stays in place.
        if (!crypto.existsCryptoKey()) {
            crypto.generateNewKeyset();
        }
    }

    @Test
    void oauthClientIsStoredEncryptedAndShownOnlyAsThePlaceholder() throws Exception {
        // The admin summary page must contain a link to the form's default view.
        assertTrue(StandIns.get("admin", "/secure/admin/AdminSummary.jspa").body().contains(CLIENT.replace(".jspa", "!default.jspa")));
        String form = StandIns.get("admin", CLIENT.replace(".jspa", "!default.jspa")).body();
        // The (?s) flag lets .* span newlines, so the whole page is replaced by the first capture
        // group, which is the atl_token hidden input's value. If the page has no such input, the
        // regex doesn't match and the page comes back unchanged.
        String token = form.replaceAll("(?s).*name=\"atl_token\" value=\"([^\"]+)\".*", "$1");
        String save = "action=save&clientId=3MVG9OAuthClient&clientSecret=OAuthClientSecret";
        // The same save without atl_token is refused with 403. This is why the token is scraped
        // from the form first.
        assertEquals(403, StandIns.send("admin", "POST", CLIENT, "application/x-www-form-urlencoded", save).statusCode());

        String saved = StandIns.send("admin", "POST", CLIENT, "application/x-www-form-urlencoded", save + "&atl_token=" + token).body();
        assertTrue(saved.contains("OAuth Client Settings Saved."), saved);
        // The saved page echoes values starting with "use_stored_value@@@" in place of the real ID
        // and secret. The next assertion checks that neither plain value appears anywhere in the
        // HTML.
        assertTrue(saved.contains("value=\"use_stored_value@@@"), saved);
        assertFalse(saved.contains("3MVG9OAuthClient") || saved.contains("OAuthClientSecret"), saved);
        ZAppProperties properties = StandIns.jira().getBean(ZAppProperties.class);
        assertEquals("3MVG9OAuthClient", properties.getSalesforceClientId());
        assertEquals("OAuthClientSecret", properties.getDecryptedSalesforceClientSecret());
        // This reads the raw row straight from the property table. It must not hold the plain
        // secret, while ZAppProperties decrypts it back to that secret.
        String stored = StandIns.jira().getBean(ZCApplicationPropertyService.class).findByName(ZAppProperties.ZC_SF_CLIENT_SECRET).getValue();
        assertFalse(stored.contains("OAuthClientSecret"), stored);

        // The placeholder sent back unchanged keeps what is stored.
        String placeholders = saved.replaceAll("(?s).*name=\"clientId\" value=\"([^\"]+)\".*", "clientId=$1") + "&"
                + saved.replaceAll("(?s).*name=\"clientSecret\" value=\"([^\"]+)\".*", "clientSecret=$1");
        StandIns.send("admin", "POST", CLIENT, "application/x-www-form-urlencoded", "action=save&" + placeholders + "&atl_token=" + token);
        // The same ZAppProperties bean is read again after the resave. The secret must still
        // decrypt to the first value and not to the placeholder text.
        assertEquals("OAuthClientSecret", properties.getDecryptedSalesforceClientSecret());
    }

    @Test
    void anAuthorizationErrorFromSalesforceIsShownOnThePage() throws Exception {
        // This is the callback URL handed to the authorize endpoint. With client_id "unknown" the
        // authorize endpoint refuses and puts its error on a redirect to this URL.
        String redirect = StandIns.jira().getBaseUrl() + "/plugins/servlet/oauth/_callback";
        HttpResponse<String> refused = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StandIns.salesforce().baseUrl()
                + "/services/oauth2/authorize?response_type=code&client_id=unknown&redirect_uri="
                + URLEncoder.encode(redirect, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        // The Location header is the Jira callback carrying the error. orElseThrow fails the test
        // if no redirect came back.
        String callback = refused.headers().firstValue("Location").orElseThrow();
        // StandIns.get takes a path relative to the Jira base URL, so that prefix is cut off the
        // absolute callback URL.
        HttpResponse<String> back = StandIns.get("admin", callback.substring(StandIns.jira().getBaseUrl().length()));
        // The callback renders nothing itself. It answers 302 toward the configuration page that
        // shows the error.
        assertEquals(302, back.statusCode());

        // The Location carries the "/jira" context path, which StandIns.get adds itself, so it is
        // cut. Spaces left in the query are percent-encoded so the URI parses.
        String page = StandIns.get("admin", back.headers().firstValue("Location").orElseThrow().substring("/jira".length()).replace(" ", "%20")).body();
        assertTrue(page.contains("Failed to login to Salesforce. invalid client id."), page);
    }

    @Test
    void badInputIsReportedOnThePageAndNothingIsDone() throws Exception {
        // The alias "A", an empty consumer key and the non-empty secret "s" are posted. The first
        // two fail validation; the secret passes.
        String added = StandIns.send("admin", "POST", "/secure/ZConfigureSalesforce.jspa", "application/x-www-form-urlencoded",
                "zRawOrgAliasInput=A&zOauthClientKeyNew=&zOauthClientSecretNew=s").body();
        assertTrue(added.contains("Invalid Salesforce Org Alias.") && added.contains("Invalid consumer Key."), added);
        assertFalse(added.contains("Invalid consumer Secret."), added);
        // No ECA row exists for alias "A", so failed validation stops before anything is stored.
        assertNull(StandIns.jira().getBean(ZCSalesforceECAService.class).findByOrgAlias("A"));

        // A callback whose custom domain is no base URL is not exchanged.
        String callback = StandIns.get("admin", "/secure/ZConfigureSalesforce.jspa?sandbox=false&orgAlias=CORE&code=aPrx1"
                + "&customDomain=" + URLEncoder.encode("http://evil.example/path", StandardCharsets.UTF_8)).body();
        // A custom domain that is not a base URL is reported on the page. No token exchange is
        // tried, so no login failure appears.
        assertTrue(callback.contains("Invalid Salesforce Custom Domain."), callback);
        assertFalse(callback.contains("Failed to login"), callback);
    }

    @Test
    void theMissingTokenPageRendersForAnyLoggedInUser() throws Exception {
        HttpResponse<String> page = StandIns.get("user", "/secure/ZMissingSecurityToken.jspa");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Missing Security Token"), page.body());
        // With no logged-in user the same page answers 401.
        assertEquals(401, StandIns.get(null, "/secure/ZMissingSecurityToken.jspa").statusCode());

        // A save without its token on Salesforce Object Configuration is sent here.
        String sent = StandIns.send("admin", "POST", "/secure/ZSalesforceObjectConfiguration.jspa", "application/x-www-form-urlencoded",
                "action=save").headers().firstValue("Location").orElseThrow();
        // The Location is absolute and includes "/jira". Everything from "/jira" on is kept,
        // without the context path itself, and the target page must answer 200.
        assertEquals(200, StandIns.get("admin", sent.substring(sent.indexOf("/jira/") + "/jira".length())).statusCode(), sent);

    }
}
