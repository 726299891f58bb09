// Stands in for Salesforce's OAuth 2.0 web-server flow with PKCE (authorize, token, revoke) and its identity service.
package standin.salesforce;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class OAuth {
    private final SecureRandom random = new SecureRandom();
    private final Store store;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    /** access token to the refresh token it came with: revoking that one ends it too. */
    private final Map<String, String> access = new ConcurrentHashMap<>();
    /** refresh token to the user it was issued for. */
    private final Map<String, String> refresh = new ConcurrentHashMap<>();

    OAuth(Store store) {
        this.store = store;
    }

    /** The browser step: the user signs in (login_hint names one, else the first) and goes back with a code and the same state. */
    Answer authorize(Map<String, String> params) {
        String redirect = params.get("redirect_uri");
        if (redirect == null) {
            return Answer.json(400, new JSONObject().put("error", "invalid_request").put("error_description", "missing redirect_uri"));
        }
        String error = !"code".equals(params.get("response_type")) ? "unsupported_response_type"
                : !store.app.getString("consumerKey").equals(params.get("client_id")) ? "invalid_client_id"
                : params.containsKey("code_challenge") && !"S256".equals(params.getOrDefault("code_challenge_method", "S256")) ? "invalid_request"
                : null;
        String query;
        if (error != null) {
            query = "error=" + enc(error) + "&error_description=" + enc(error.replace('_', ' '));
        } else {
            // Nobody signs in here and no consent page is shown. The first User is taken, or the
            // one whose Username equals login_hint ignoring case. Salesforce shows its login and
            // approval pages at this step.
            JSONObject user = store.all("User").get(0);
            for (JSONObject u : store.all("User")) {
                user = u.getString("Username").equalsIgnoreCase(params.getOrDefault("login_hint", "")) ? u : user;
            }
            String code = "aPrx" + token(24);
            codes.put(code, new JSONObject().put("client_id", params.get("client_id")).put("redirect_uri", redirect)
                    .put("user", user.getString("Id")).put("code_challenge", params.getOrDefault("code_challenge", "")));
            query = "code=" + enc(code);
        }
        String state = params.get("state");
        return Answer.redirect(redirect + (redirect.contains("?") ? "&" : "?") + query + (state == null ? "" : "&state=" + enc(state)));
    }

    Answer token(Map<String, String> form, String base) {
        if (!store.app.getString("consumerKey").equals(form.get("client_id"))) {
            return fail("invalid_client_id", "client identifier invalid");
        }
        if (!store.app.getString("consumerSecret").equals(form.get("client_secret"))) {
            return fail("invalid_client", "invalid client credentials");
        }
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("refresh_token")) {
            String user = refresh.get(String.valueOf(form.get("refresh_token")));
            return user == null ? fail("invalid_grant", "expired access/refresh token")
                    : Answer.json(200, issue(user, form.get("refresh_token"), base));
        }
        if (!grant.equals("authorization_code")) {
            return fail("unsupported_grant_type", "grant type not supported");
        }
        JSONObject code = codes.remove(String.valueOf(form.get("code")));
        if (code == null || !code.getString("client_id").equals(form.get("client_id"))) {
            return fail("invalid_grant", "authentication failure");
        }
        if (!code.getString("redirect_uri").equals(form.get("redirect_uri"))) {
            return fail("redirect_uri_mismatch", "redirect_uri must match configuration");
        }
        String challenge = code.getString("code_challenge");
        if (!challenge.isEmpty() && (form.get("code_verifier") == null || !challenge.equals(s256(form.get("code_verifier"))))) {
            return fail("invalid_grant", "invalid code verifier");
        }
        String refreshToken = "5Aep861" + token(30);
        refresh.put(refreshToken, code.getString("user"));
        return Answer.json(200, issue(code.getString("user"), refreshToken, base).put("refresh_token", refreshToken));
    }

    private JSONObject issue(String user, String refreshToken, String base) {
        String accessToken = store.org.getString("Id").substring(0, 15) + "!AQ" + token(30);
        access.put(accessToken, refreshToken);
        return new JSONObject().put("access_token", accessToken).put("instance_url", base)
                .put("id", base + "/id/" + store.org.getString("Id") + "/" + user).put("token_type", "Bearer")
                .put("scope", "refresh_token api").put("issued_at", String.valueOf(System.currentTimeMillis()))
                .put("signature", token(32));
    }

    Answer revoke(Map<String, String> params) {
        String token = String.valueOf(params.get("token"));
        if (refresh.remove(token) == null && access.remove(token) == null) {
            return fail("unsupported_token_type", "this token type is not supported");
        }
        access.values().removeIf(token::equals);
        return Answer.json(200, null);
    }

    /** The user an "OAuth <token>" or "Bearer <token>" header stands for, or null when the session isn't valid. */
    String user(String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^(?i)(OAuth|Bearer)\\s+", "");
        String refreshToken = access.get(token);
        return refreshToken == null ? null : refresh.get(refreshToken);
    }

    Answer identity(String path, String base) {
        String[] parts = path.split("/");
        JSONObject user = parts.length == 4 ? store.get(parts[3]) : null;
        if (user == null || !Store.sameId(parts[2], store.org.getString("Id")) || !user.getJSONObject("attributes").getString("type").equals("User")) {
            return Answer.error(new ApiError(404, "NOT_FOUND", "Bad_Id"));
        }
        String rest = base + Store.API + "/";
        return Answer.json(200, new JSONObject().put("id", base + path).put("asserted_user", true)
                .put("user_id", user.getString("Id")).put("organization_id", store.org.getString("Id"))
                .put("username", user.getString("Username")).put("display_name", user.getString("Name"))
                .put("email", user.getString("Email")).put("first_name", user.optString("FirstName"))
                .put("last_name", user.optString("LastName")).put("active", true).put("user_type", "STANDARD")
                .put("urls", new JSONObject().put("rest", rest).put("sobjects", rest + "sobjects/").put("query", rest + "query/")));
    }

    /** Ends every session, as a timeout does: the next call gets 401 until the plug-in refreshes. */
    void expire() {
        access.clear();
    }

    private static Answer fail(String error, String description) {
        return Answer.json(400, new JSONObject().put("error", error).put("error_description", description));
    }

    static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).replace('-', 'x').replace('_', 'y');
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
