/*
 * Connects Jira to a Salesforce org through the Salesforce REST API and the package's Apex REST
 * endpoints. It obtains and refreshes OAuth tokens, pushes Jira comments, attachments and feed
 * posts to linked Salesforce records, and reads records, files, comments, emails, feeds and
 * metadata back. Apart from the token and revoke calls, every request goes through sendRequest.
 * sendRequest stamps the stored access token on the request and, after a 401 or 403, refreshes the
 * token once through validateOauth and retries, moving the request to a new instance host if the
 * org's URL changed. Connection details live in ZAppProperties and are re-read before most
 * requests, while this instance keeps working copies in mutable fields. The shared HttpClient is
 * built lazily on first use, and comment outcomes are reported back to Jira as issue activities.
 */
package com.quatatia.salesforce.service;

import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.MAXIMUM_LENGH_COMMENT;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.shrinkComment;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType.ISSUE_ADD_COMMENT_FAILURE;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType.ISSUE_EDIT_COMMENT_FAILURE;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType.ISSUE_LINK_TO_CASE_FAILURE;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType.ISSUE_SEND_COMMENT;
import static com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType.ISSUE_SEND_COMMENT_FAILURE;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.json.JSONTokener;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.JiraSfCommentService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.jira.service.SalesforceJiraActivityService;
import com.quatatia.salesforce.jira.service.SalesforceJiraActivityService.SalesforceJiraActivityType;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;
import com.quatatia.salesforce.service.exception.SOQLException;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * The fields instanceUrl, accessToken, identityUrl and updateSalesforceInstanceURL are overwritten
 * by many methods, so every caller of one instance shares them. The HTTP client and its connection
 * pool are also created once and then reused by all calls.
 */
public class RestSalesforceService implements SalesforceService {

    /**
     * Key of the org's base URL in the OAuth token response. validateOauth stores this value as
     * the instance URL that every REST and Apex REST path is built on.
     */
    public static final String INSTANCE_URL = "instance_url";

    public static final String ACCESS_TOKEN = "access_token";

    /**
     * The token response's id field holds the identity URL. It is persisted and later requested by
     * getUserIdentity.
     */
    public static final String IDENTITY_URL = "id";

    /**
     * Serves three roles: the grant_type value for refresh requests, the form field that carries
     * the stored refresh token, and the response key that may carry a replacement token.
     */
    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String IS_SANDBOX = "is_sandbox";

    /**
     * grant_type for the first exchange of an authorization code. With this grant, validateOauth
     * also sends code and redirect_uri.
     */
    public static final String AUTHORIZATION_CODE = "authorization_code";

    /**
     * REST_PATH is what getRestUrl appends to the instance URL. For example, instance URL +
     * /services/data/v56.0 + /sobjects/FeedItem.
     */
    public static final String SALESFORCE_REST_VERSION = "v56.0";

    public static final String REST_PATH = "/services/data/" + SALESFORCE_REST_VERSION;

    /**
     * sendComment matches the tag case-insensitively to decide whether to send a comment, and
     * parseSalesforceCaseNumbers skips any word that contains it.
     */
    public static final String SALESFORCE_HASHTAG = "#salesforce";

    /**
     * Regex for the scheme and host of a salesforce.com URL. After a refresh reports a changed
     * instance, sendRequest replaces the first match in the retried request's URI with the new
     * instance URL.
     */
    public static final String pattern = "https://[-.A-Z0-9a-z+&@#/%=~_|]+.salesforce.com";

    /**
     * linkToCase looks for this tag, ignoring case, followed by #CaseNumber. Its length of 11
     * drives the substring arithmetic in getCaseNumberFromCommentBody and
     * replaceWithLinkToJiraPattern.
     */
    public static final String LINK_TO_CASE_HASHTAG_PATTERN = "#linktocase";

    /**
     * Salesforce's auto-assign request header. It is sent with the value FALSE on the write
     * requests built in this class.
     */
    public static final String SALESFORCE_AUTO_ASSIGN_HEADER = "SForce-Auto-Assign";

    public static final String SALESFORCE_AUTO_ASSIGN_HEADER_VALUE = "FALSE";

    /**
     * Namespace of the Salesforce-side package. It is inserted into every Apex REST path, for
     * example /services/apexrest/zsfjira/ZRestInfo.
     */
    public static final String SALESFORCE_PACKAGE_PREFIX = "zsfjira";
    /**
     * Fallback error text in SalesforceResponse when a notification fails with no exception
     * message, or when no request result was available.
     */
    private String UNKNOWN_ERROR_MESSAGE = "Unknown Error. Please contact with Sampleco Connect Support";

    private final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Holds the settings timeout as both connect and socket timeout. It is built only inside
     * createClient, and only when a timeout could be read, so it can stay null.
     */
    private RequestConfig config;

    /**
     * Created on first use by loadHttpClient and then reused for every request, including the
     * OAuth calls.
     */
    HttpClient httpClient;

    /**
     * Working copy of the org base URL. Most methods reload it from ZAppProperties before building
     * a URL, but sendRequest's host rewrite uses the value validateOauth left here.
     */
    private String instanceUrl;

    /**
     * Reloaded from the decrypted stored token on every sendRequestInternal call. sendComment
     * checks it for null to explain OAuth failures to the user.
     */
    private String accessToken;

    private String identityUrl;

    private IssueSalesforceService issueSFService;

    private JiraSfCommentService jiraSalesforceCommentService;

    private final AttachmentManager attachmentManager;

    private final JiraAuthenticationContext authContext;

    private final JiraBaseUrls jiraBaseUrls;

    private final SalesforceJiraActivityService salesforceJiraActivityService;

    public final JiraUtils jiraUtils;

    private final SalesforceEntityService salesforceEntityService;
    
    private final ZAppProperties zAppProperties;
    
    /**
     * Byte budget for the comment body plus its footer, passed with MORE_TEXT to
     * appendFooterAndTruncate in sendComment.
     */
    public static final int MAXIMUM_BYTES_COMMENT = 3900;
    public static final String MORE_TEXT = "...more";
    /**
     * Time-to-live in milliseconds of each pooled connection built by createClient, that is 60
     * seconds.
     */
    public static final long DEFAULT_CONNECTION_EXPIRATION = 60000;
    
    
    /**
     * Login hosts for the token and revoke calls. The sandbox host is used when the sandbox flag
     * is set, and a configured custom domain replaces only the production host.
     */
    public static final String LOGIN_SALESFORCE_URL = "https://login.salesforce.com";
    public static final String LOGIN_SALESFORCE_SANDBOX_URL = "https://test.salesforce.com";
    public static final String TOKEN_URL_VALUE = LOGIN_SALESFORCE_URL + "/services/oauth2/token";
    public static final String TEST_TOKEN_URL_VALUE = LOGIN_SALESFORCE_SANDBOX_URL + "/services/oauth2/token";
    
    
    /**
     * Set when a refresh returns an instance URL that differs from the stored one. Once set it
     * stays true for the life of this instance, so every later retry in sendRequest rewrites its
     * host to the current instanceUrl.
     */
    private boolean updateSalesforceInstanceURL = false;
    
    
    
    private static final String PACKAGE_PREFIX = "zsfjira";
    
	
    /**
     * Used only to log when a refresh token arrived, formatted as day/month/year and 24-hour time.
     */
    private final SimpleDateFormat simpleDateFormat;

    /**
     * Only stores collaborators. No HTTP client is built and no network call is made until the
     * first method that reaches loadHttpClient.
     */
    public RestSalesforceService(AttachmentManager attachmentManager,
                                 IssueSalesforceService issueSFService,
                                 JiraBaseUrls jiraBaseUrls,
                                 JiraSfCommentService jiraSalesforceCommentService,
                                 JiraAuthenticationContext authContext,
                                 SalesforceJiraActivityService salesforceJiraActivityService,
                                 JiraUtils jiraUtils,
                                 SalesforceEntityService salesforceEntityService,
                                 ZAppProperties zAppProperties)
        throws NoSuchAlgorithmException {

        this.attachmentManager = attachmentManager;
        this.jiraSalesforceCommentService = jiraSalesforceCommentService;
        this.issueSFService = issueSFService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.authContext = authContext;
        this.salesforceJiraActivityService = salesforceJiraActivityService;
        this.jiraUtils = jiraUtils;
        this.salesforceEntityService = salesforceEntityService;
        this.zAppProperties = zAppProperties;
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Maps http to plain sockets and https to TLS sockets from the JVM default SSLContext, limited
     * to TLSv1.2 and TLSv1.1 with default hostname verification. SSLContext.getDefault is the
     * source of the declared NoSuchAlgorithmException.
     */
    private static Registry<ConnectionSocketFactory> getRegistry() throws NoSuchAlgorithmException {
        SSLConnectionSocketFactory socketFactory =
            new SSLConnectionSocketFactory(SSLContext.getDefault(), new String[] { "TLSv1.2", "TLSv1.1" }, null,
                                           SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        return RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https",
                                                                                                                                            socketFactory).build();
    }

    /**
     * Builds the shared client on a pool of at most 200 connections, 20 per route. The builder is
     * chosen in steps: the JVM system properties, proxy settings included, when the Jira proxy
     * option is on; the timeout config added to that same builder when one was read; otherwise a
     * plain custom builder. The pool is attached last in every case.
     */
    private HttpClient createClient() throws NoSuchAlgorithmException {
        PoolingHttpClientConnectionManager cm =
            new PoolingHttpClientConnectionManager(getRegistry(), null, null, null,
                                                   DEFAULT_CONNECTION_EXPIRATION, TimeUnit.MILLISECONDS);

        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(20);
        HttpClientBuilder client = null;
        if (zAppProperties.isUseJiraProxySettings()) {
            client = HttpClients.custom().useSystemProperties();
        }
        // One setting gives both timeouts; for example, 30 seconds becomes 30000 ms for connecting
        // and 30000 ms of socket inactivity.
        Integer timeout = getTimeoutInMillisFromSettings();
        if (timeout != null) {
            config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
            if (client != null) {
                client = client.setDefaultRequestConfig(config);
            } else {
                client = HttpClients.custom().setDefaultRequestConfig(config);
            }
        }

        return (client != null ? client : HttpClients.custom()).setConnectionManager(cm).build();
    }

    /**
     * Converts the configured seconds to milliseconds. Any failure to read or convert the setting
     * is logged and gives null, which leaves the client without a default request config.
     */
    private Integer getTimeoutInMillisFromSettings() {
        Integer timeout = null;
        try {
            timeout = Long.valueOf(TimeUnit.SECONDS.toMillis(zAppProperties.getSfResponseRequestTimeout())).intValue();
        } catch (Exception exception) {
            logger.error("Failed to parse timeout = " + zAppProperties.getSfResponseRequestTimeout() + " seconds.", exception);
        }
        return timeout;
    }

    /**
     * Runs the OAuth token request for both grant types and persists the result. It picks the
     * login host, posts a form with the client credentials plus either the stored refresh token or
     * the authorization code and redirect URI, and adds the PKCE code_verifier when one is stored.
     * On success it saves the access token, instance URL, identity URL and sandbox flag, plus a
     * new refresh token and its timestamp when one is returned. Every failure is logged and
     * rethrown as SfResponseErrorException.
     */
    private void validateOauth(String code, String redirectUri, boolean isSandbox, String grantType) throws Exception {
        loadHttpClient();
        String clientId = zAppProperties.getSalesforceClientId();
        String clientSecret = zAppProperties.getDecryptedSalesforceClientSecret();

        HttpPost post;
        // A sandbox org always uses the test login host; the custom domain can only replace the
        // production host.
        if (isSandbox) {
            post = new HttpPost(TEST_TOKEN_URL_VALUE);
        } else {
        	String customDomain = zAppProperties.getSalesforceCustomDomain();
        	// A non-blank custom domain becomes the whole token host, giving customDomain +
        	// /services/oauth2/token.
        	String tokenValueURL = (customDomain != null && !customDomain.trim().isEmpty()) ? customDomain + "/services/oauth2/token" : TOKEN_URL_VALUE;
            post = new HttpPost(tokenValueURL);
        }

        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("grant_type", grantType));
        nvps.add(new BasicNameValuePair("client_id", clientId));
        nvps.add(new BasicNameValuePair("client_secret", clientSecret));

        if (REFRESH_TOKEN.equals(grantType)) {
            nvps.add(new BasicNameValuePair(REFRESH_TOKEN, zAppProperties.getDecryptedSalesforceRefreshToken()));
        }

        if (AUTHORIZATION_CODE.equals(grantType)) {
            nvps.add(new BasicNameValuePair("code", code));
            nvps.add(new BasicNameValuePair("redirect_uri", redirectUri));
        }

        // The verifier is added only when a challenge was stored too, and it is sent for refresh
        // grants as well as for code exchanges.
        if (StringUtils.isNotBlank(zAppProperties.getSalesforceCodeVerifier()) && StringUtils.isNotBlank(zAppProperties.getSalesforceCodeChallenge())) {
            nvps.add(new BasicNameValuePair("code_verifier", zAppProperties.getSalesforceCodeVerifier()));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(nvps));
            if (logger.isDebugEnabled()) {
            	logger.debug("Sending request.");
            }
            HttpResponse res = httpClient.execute(post);
            // The body is parsed as JSON whatever the HTTP status, because an OAuth failure comes
            // back as a JSON object with error and error_description.
            JSONTokener tokener = new JSONTokener(IOUtils.toString(res.getEntity().getContent()));
            JSONObject authResponse = new JSONObject(tokener);
            if (logger.isDebugEnabled()) {
            	logger.debug("Got Auth response.");
            }
            // An error key becomes SfResponseErrorException carrying the raw response. The first
            // catch below logs it and rethrows it unchanged, so callers see the Salesforce
            // description.
            if (authResponse != null && authResponse.has("error")) {
                throw new SfResponseErrorException(res, authResponse.toString(),
                                                   "Cannot get an Access Token from Salesforce. " + authResponse.getString("error_description"));
            }
            // Compares the stored instance URL with the returned one. A difference switches on the
            // host rewrite in sendRequest; with no stored URL, as on a first authorization, the
            // returned URL is simply taken.
            instanceUrl = zAppProperties.getSalesforceInstanceUrl();
            String instanceUrlCache = authResponse.getString(INSTANCE_URL);
            
            if(instanceUrl != null && !instanceUrl.equals(instanceUrlCache)){
            	logger.warn("Instance URL has changed. Maybe a Salesforce Split maintenance was applied");
            	logger.info("Updating Instance URL from '" + instanceUrl + "' to '" + instanceUrlCache + "'");
            	instanceUrl = instanceUrlCache;
            	updateSalesforceInstanceURL = true;
            } else{
            	instanceUrl = instanceUrlCache;
            }
           
            
            accessToken = authResponse.getString(ACCESS_TOKEN);
            identityUrl = authResponse.getString(IDENTITY_URL);

            // A refresh response may leave out refresh_token. The stored token and its timestamp
            // then stay as they are, and only a newly issued token replaces them.
            if (authResponse.has(REFRESH_TOKEN)) {
                String newRefreshToken = authResponse.getString(REFRESH_TOKEN);
                long refreshTokenUpdatedAt = System.currentTimeMillis();
                logger.info("Found Refresh token at "+simpleDateFormat.format(new Date(refreshTokenUpdatedAt)) + " ("+refreshTokenUpdatedAt+")");

                zAppProperties.setEncryptedSalesforceRefreshToken(newRefreshToken);
                zAppProperties.setSalesforceRefreshTokenUpdatedAt(refreshTokenUpdatedAt);
                logger.info("Salesforce refresh token and refreshTokenUpdatedAt stored successfully.");
            }
            // The token is persisted here because sendRequestInternal reads it from
            // ZAppProperties, not from the field; this is what lets the retry in sendRequest use
            // the new token.
            zAppProperties.setEncryptedSalesforceAccessToken(authResponse.getString(ACCESS_TOKEN));
            zAppProperties.setSalesforceInstanceUrl(instanceUrl);
            zAppProperties.setSalesforceIdentityUrl(identityUrl);
            zAppProperties.setSalesforceIsSandbox(isSandbox);
            logger.info("Got access token.");
        } catch (SfResponseErrorException sfResponseErrorException) {
            logger.error(sfResponseErrorException.getMessage(), sfResponseErrorException);
            throw sfResponseErrorException;
        } catch (Exception exception) {
            logger.error("Cannot get or process an Access Token from Salesforce.", exception);
            throw new SfResponseErrorException("Cannot get or process an Access Token from Salesforce.", exception);
        } finally {
            // Returns the connection to the pool whether or not the exchange succeeded.
            post.releaseConnection();
        }
    }

    /**
     * Exchanges the code from the OAuth callback. The redirect URI must be the one used when the
     * code was requested.
     */
    @Override
    public void validateToken(String code, String redirectUri, boolean isSandbox) throws Exception {
        validateOauth(code, redirectUri, isSandbox, AUTHORIZATION_CODE);
    }

    /**
     * Uses the stored sandbox flag so the refresh goes to the same login host as the original
     * authorization. sendRequest calls this after a 401 or 403.
     */
    @Override
    public void refreshToken() throws Exception {
        validateOauth(null, null, zAppProperties.isSalesforceIsSandbox(), REFRESH_TOKEN);
    }

    /**
     * Clears the stored credentials and connection details locally without contacting Salesforce;
     * revokeOAuthCredentials does the remote part. If clearing one encrypted token fails, that is
     * logged and the remaining fields are still cleared.
     */
    @Override
    public void unSetOauthCredentials() {
        try {
            zAppProperties.setEncryptedSalesforceRefreshToken(null);
        } catch (GeneralSecurityException generalSecurityException) {
        	generalSecurityException.printStackTrace();
            logger.warn("Unable to unset Salesforce Refresh Token", generalSecurityException);
        }
        try {
            zAppProperties.setEncryptedSalesforceAccessToken(null);
        } catch (GeneralSecurityException generalSecurityException) {
            logger.warn("Unable to unset Salesforce Access Token", generalSecurityException);
        }
        zAppProperties.setSalesforceRefreshTokenUpdatedAt(null);
        zAppProperties.setSalesforceInstanceUrl(null);
        zAppProperties.setSalesforceIdentityUrl(null);
        zAppProperties.setSalesforceIsSandbox(false);
    }

    /**
     * Asks the login host to revoke the stored refresh token with a GET that carries the token as
     * a query parameter. The host is chosen as for the token call: sandbox, then custom domain,
     * then production. Returns true only on HTTP 200; any exception is logged and reported as
     * false.
     */
    @Override
    public boolean revokeOAuthCredentials() throws Exception {
        loadHttpClient();
        String salesforceService = "services/oauth2/revoke";
        String urlRequestAccessToken = "%s/%s";
        String salesforceHost = LOGIN_SALESFORCE_URL;
        if (zAppProperties.isSalesforceIsSandbox()) {
            salesforceHost = LOGIN_SALESFORCE_SANDBOX_URL;
        }else {
        	String customDomain = zAppProperties.getSalesforceCustomDomain();
        	if (customDomain != null && !customDomain.trim().isEmpty()) {
        		salesforceHost = customDomain;
        	}
        }
        String url = String.format(urlRequestAccessToken, salesforceHost, salesforceService);
        HttpGet get = new HttpGet(url + "?token=" +zAppProperties.getDecryptedSalesforceRefreshToken());
        try {
            get.setHeader("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse res = httpClient.execute(get);
            return res.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception exception) {
            logger.error("Failed to logout from instance: " + zAppProperties.getSalesforceInstanceUrl(), exception);
            return false;
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Every data request in this class passes through here. A failing refresh propagates its
     * exception to the caller, and the response to the second attempt is returned whatever its
     * status, so at most one refresh happens per call.
     */
    protected HttpResponse sendRequest(HttpRequestBase request) throws ClientProtocolException, Exception {
        HttpResponse resp = sendRequestInternal(request);
        int status = resp.getStatusLine().getStatusCode();
        // Only an expired or refused session is worth a new token; any other error is answered as is.
        if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
            // reset drops the state of the first exchange so the same request object can be
            // executed again.
            request.reset();
            logger.warn("Error sending request. Response status: " + resp.getStatusLine());
            refreshToken();
            if(updateSalesforceInstanceURL){
            	String newURL = request.getURI().toString().replaceFirst(pattern, instanceUrl);
            	request.setURI(new URI(newURL));
            }
            logger.info("Sending request again: " + request.getURI());
            resp = sendRequestInternal(request);
        }
        return resp;
    }

    /**
     * Makes sure the client exists, then reads the token from properties on every call, so a token
     * refreshed by another request is picked up. A missing token is only logged; the request is
     * still sent, and a 401 or 403 reply then goes through sendRequest's refresh path.
     */
    private HttpResponse sendRequestInternal(HttpRequestBase request) throws ClientProtocolException, Exception {
        loadHttpClient();
        accessToken = zAppProperties.getDecryptedSalesforceAccessToken();
        if (accessToken == null) {
            logger.error("Salesforce OAuth requires configuration in Admin Section -> Salesforce Configuration.");
        }
        request.setHeader("Authorization", "OAuth " + accessToken);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        return httpClient.execute(request);
    }

    /**
     * Builds a versioned REST URL from the stored instance URL. For example, the resource
     * /sobjects/Case/x gives instanceUrl + /services/data/v56.0/sobjects/Case/x.
     */
    protected String getRestUrl(String resource) {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        return instanceUrl + REST_PATH + resource;
    }


    /**
     * Records a failed comment operation as a Jira activity attributed to the comment's last
     * editor. The message gets ". " and then, from the first item of a Salesforce error array, its
     * message, else its errorCode, else a fixed text chosen by activity type. For example, status
     * line HTTP/1.1 400 Bad Request with body [{"message":"Invalid field"}] gives "HTTP/1.1 400
     * Bad Request. Invalid field".
     */
    private void handlerRequestErrorOnCommentsOperation(SalesforceJiraActivityService.SalesforceJiraActivityType type, Comment comment, String message,
                                                        String responseContent) {
        ApplicationUser user = comment.getUpdateAuthorApplicationUser();
        message = message + ". ";
        try {
            if (responseContent != null && !responseContent.isEmpty()) {
                JSONArray response = new JSONArray(responseContent);
                if (response.length() > 0) {
                    JSONObject item = response.getJSONObject(0);
                    List<String> names = Arrays.asList(JSONObject.getNames(item));
                    if (names.contains("message")) {
                        message += item.getString("message");
                    } else if (names.contains("errorCode")) {
                        message += item.getString("errorCode");
                    } else if (type.equals(ISSUE_ADD_COMMENT_FAILURE)) {
                        message += "Error adding comment on Salesforce";
                    } else if (type.equals(ISSUE_EDIT_COMMENT_FAILURE)) {
                        message += "Error updating comment on Salesforce";
                    } else if (type.equals(ISSUE_LINK_TO_CASE_FAILURE)) { // method #LinkToCase
                        message += "Error posting case feed for linking case on Salesforce";
                    }
                }
            }
            // The comment body stored with the activity is shortened to MAXIMUM_LENGH_COMMENT.
            salesforceJiraActivityService.postIssueActivity(user, comment.getIssue().getKey(),
                                                            SalesforceJiraActivityService.shrinkComment(comment.getBody(),
                                                                                                        MAXIMUM_LENGH_COMMENT), message,
                                                            type);
        } catch (Exception e) {
            // Reached when the body is not a JSON array or the first post fails. The activity is
            // posted once more with "Unknown error" appended, and an exception from this second
            // post is not caught.
            logger.warn("Could not post issue activity after failed Salesforce comment", e);
            message += "Unknown error";
            salesforceJiraActivityService.postIssueActivity(user, comment.getIssue().getKey(),
                                                            SalesforceJiraActivityService.shrinkComment(comment.getBody(),
                                                                                                        MAXIMUM_LENGH_COMMENT), message,
                                                            type);
        }
    }

    /**
     * Collects the Salesforce id of every stored link for the issue, in the order the link service
     * returns them, keeping duplicates.
     */
    private List<String> getAllSalesforceIds(String issueKey) {
        List<String> all = new ArrayList();
        for (IssueSalesforce issueSF : this.issueSFService.findByIssueKey(issueKey)) {
            String caseId = issueSF.getSalesforceId();
            all.add(caseId);
        }
        return all;
    }

    /**
     * Maps each case's stored value, looked up per id in the entity store, to its id. When two ids
     * share a value, the later one overwrites the earlier.
     */
    private Map<String, String> buildCaseNumberToCaseIdMap(List<String> caseIds) {
        Map<String, String> caseNumberToCaseId = new HashMap();

        for (String caseId : caseIds) {
            SalesforceEntity entity = salesforceEntityService.find(caseId);
            caseNumberToCaseId.put(entity.getValue(), caseId);
        }

        return caseNumberToCaseId;
    }

    /**
     * Keeps only case numbers present in the map; unknown numbers are dropped and duplicates
     * collapse in the set. For example, numbers [00001001, 00009999] with map {00001001 → idA}
     * give {idA}.
     */
    public Set<String> getCaseIdsForCaseNumbers(List<String> caseNumbers, Map<String, String> caseNumberToCaseId) {
        if (logger.isDebugEnabled()) {
        	logger.debug("Entering to getCaseIdsForCaseNumbers(caseNumbers=" + caseNumbers.toString() + ", caseNumberToCaseId=" +
                    caseNumberToCaseId.toString() + ")");
        }
        Set<String> caseIds = new HashSet();

        for (String caseNumber : caseNumbers) {
            if (caseNumberToCaseId.containsKey(caseNumber)) {
                caseIds.add(caseNumberToCaseId.get(caseNumber));
            }
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("getCaseIdsForCaseNumbers(...) returns: " + caseIds.toString());
        }
        return caseIds;
    }

    /**
     * Reads the Attachments subquery of the first query record into a map keyed by file name, each
     * value holding Id, Name and BodyLength. When two attachments share a name, the later replaces
     * the earlier and is flagged multiple=true, so callers know the name is not unique. Null or
     * empty input gives an empty map.
     */
    private Map<String, Map<String, Object>> parseJsonCaseAttachments(JSONArray records) throws JSONException {
        Map<String, Map<String, Object>> sfAttachmentsMap = new HashMap();

        if (records != null && records.length() > 0) {
            JSONObject caseRecord = records.getJSONObject(0);
            if (caseRecord.has("Attachments")) {
                JSONObject attachments = caseRecord.optJSONObject("Attachments");
                if (attachments != null && attachments.has("records")) {
                    JSONArray attachmentRecords = attachments.getJSONArray("records");

                    for (int i = 0; i < attachmentRecords.length(); i++) {
                        JSONObject sfAttach = attachmentRecords.getJSONObject(i);

                        Map<String, Object> attach = new HashMap();
                        attach.put("Id", sfAttach.getString("Id"));
                        attach.put("Name", sfAttach.getString("Name"));
                        attach.put("BodyLength", sfAttach.getInt("BodyLength"));

                        if (sfAttachmentsMap.containsKey(sfAttach.getString("Name"))) {
                            attach.put("multiple", true);
                        }

                        sfAttachmentsMap.put(sfAttach.getString("Name"), attach);
                    }
                }
            }
        }

        return sfAttachmentsMap;
    }

    /**
     * Same shape as parseJsonCaseAttachments, built from ContentDocumentLink rows. The name is
     * Title + "." + FileExtension, so report and pdf give report.pdf, and BodyLength comes from
     * ContentSize. For duplicate names the last entry is kept and flagged multiple.
     */
    private Map<String, Map<String, Object>> parseJsonEntitySalesforceFiles(JSONArray records) throws JSONException {
        Map<String, Map<String, Object>> salesforceFilesMap = new HashMap();

        if (records != null && records.length() > 0) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject contentDocument = record.getJSONObject("ContentDocument");
                Map<String, Object> salesforceFile = new HashMap<String, Object>();
                salesforceFile.put("Id", contentDocument.getString("Id"));
                String name = contentDocument.getString("Title") + "." + contentDocument.getString("FileExtension");
                salesforceFile.put("Name", name);
                salesforceFile.put("BodyLength", contentDocument.getInt("ContentSize"));

                if (salesforceFilesMap.containsKey(name)) {
                    salesforceFile.put("multiple", true);
                }

                salesforceFilesMap.put(name, salesforceFile);
            }
        }

        return salesforceFilesMap;
    }

    /**
     * Creates a link only when none exists yet for the issue and id, with both flags false. A null
     * result from create is logged as a warning instead of failing.
     */
    private void createLinkToSalesforceIds(String issueKey, List<String> sfIds) {
        for (String sfId : sfIds) {
            if (this.issueSFService.find(issueKey, sfId) == null) {
                IssueSalesforce issueSf = this.issueSFService.create(issueKey, sfId, Boolean.valueOf(false), Boolean.valueOf(false));
                if (issueSf != null) {
                    if (logger.isDebugEnabled()) logger.debug("Create link between " + issueKey + " and " + sfId);
                } else {
                    logger.warn("Link not created between " + issueKey + " and " + sfId + ". Does it exist already? ");
                }
            }
        }
    }

    /**
     * Splits the comment on single whitespace characters and keeps words longer than 8 characters
     * that start with # and do not contain #salesforce, with the # removed. For example, "see
     * #00001001 #salesforce" gives [00001001], while #1234 is too short to count.
     */
    private List<String> parseSalesforceCaseNumbers(String comment) {
        List<String> sfIds = new ArrayList();
        String[] words = comment.split("\\s");

        for (String word : words) {
            word = word.trim();
            if ((word.length() > 8) && (word.charAt(0) == '#') && (!word.toLowerCase().contains("#salesforce"))) {
                sfIds.add(word.substring(1));
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Matching SalesforceIds: " + sfIds);
        }
        return sfIds;
    }

    /**
     * Sends a Jira comment tagged #salesforce to the package's ZRestJiraComments endpoint, whose
     * reply reports a result per Salesforce record. Comments already present in the comment store
     * are treated as legacy and skipped, and nothing is sent without a stored instance URL. A 2xx
     * or 500 reply is handled by processEntries; other error statuses and exceptions become
     * ISSUE_ADD_COMMENT_FAILURE activities.
     */
    @Override
    public void sendComment(Comment comment, ApplicationUser user) {
        String commentBody = comment.getBody();
        // The tag test is case-insensitive, so #SalesForce matches as well.
        if (commentBody.toLowerCase().contains("#salesforce")) {
            // A stored record means this comment went through the older path, so an edit to it is
            // not resent.
            if (jiraSalesforceCommentService.findByJiraId(comment.getId()).isEmpty()) {
                instanceUrl = zAppProperties.getSalesforceInstanceUrl();
                    if (instanceUrl == null) {
                        return;
                    }
                    String resource = "%s/services/apexrest/%s/ZRestJiraComments";
                    // Built before the try so the finally block can release it on every path.
                    HttpPut httpPut = new HttpPut(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX)));
                    httpPut.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
                try {
                    // For issue ABC-1 by a user with display name D and username u, the footer is
                    // a newline followed by "-ABC-1 - D (u)". It is appended before truncation, so
                    // the byte budget counts the footer too.
                    String foot = "\n-" + comment.getIssue().getKey() + " - " + comment.getAuthorApplicationUser().getDisplayName() + " (" +
                            comment.getAuthorApplicationUser().getUsername() + ")";
                    commentBody = com.quatatia.salesforce.rest.util.StringUtils.appendFooterAndTruncate(commentBody, foot, MORE_TEXT, MAXIMUM_BYTES_COMMENT);

                    // The payload is {entries:[{body, issueId, issueKey, issueCommentId}]} and
                    // always holds exactly one entry here.
                    Map<String, String> commentHash = new HashMap();
                    commentHash.put("body", commentBody);
                    commentHash.put("issueId", comment.getIssue().getId().toString());
                    commentHash.put("issueKey", comment.getIssue().getKey());
                    commentHash.put("issueCommentId", comment.getId().toString());

                    List<Map<String, String>> commentList = new ArrayList();
                    commentList.add(commentHash);

                    JSONObject commentJSON = new JSONObject();
                    commentJSON.put("entries", commentList);
                    httpPut.setEntity(new StringEntity(commentJSON.toString(), "UTF-8"));

                        if (logger.isDebugEnabled()) {
                            logger.debug("Sending request: " + httpPut);
                        }

                    HttpResponse httpResponse = sendRequest(httpPut);

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Any 2xx counts as received. A 206 means only some records got the comment,
                    // and processEntries reports which ones.
                    if ((statusCode >= HttpStatus.SC_OK) && (statusCode <= 299)) {
                        logger.info("Request to post comment was successfully sent and received.");
                        JSONObject entries = getEntries(httpResponse, comment);
                        if (entries != null) {
                            if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) { // if status = 206
                                logger.warn("Comment was partially sent. It was only created for some Salesforce objects.");
                            }
                            processEntries(comment, entries);
                        }
                    }
                    if (statusCode > 299) {
                        logger.error("Error sending comment on Salesforce. Response status: " + httpResponse.getStatusLine());
                        // A 500 from this endpoint is read as per-record results, like a success.
                        // Other error statuses hand their body to the handler as a Salesforce
                        // error array.
                        if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            JSONObject entries = getEntries(httpResponse, comment);
                            if (entries != null) {
                                processEntries(comment, entries);
                            }
                        } else {
                            String reponseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                            handlerRequestErrorOnCommentsOperation(ISSUE_ADD_COMMENT_FAILURE, comment, httpResponse.getStatusLine().toString(),
                                                                   reponseContent);
                        }
                    }

                } catch (Exception ex) {
                    logger.error("Failed to send comment to Salesforce. Comment body: " + comment.getBody(), ex);
                    String message = "Error processing comment. ";
                    // A null field, as left by sendRequestInternal when no token is stored, points
                    // the user to the OAuth configuration instead of showing the raw exception
                    // text.
                    if (accessToken == null) {
                        message = message + "Salesforce OAuth requires configuration in Admin Section -> Salesforce Configuration.";
                    } else if (ex.getMessage() != null) {
                        message = message + ex.getMessage();
                    }
                    handlerRequestErrorOnCommentsOperation(ISSUE_ADD_COMMENT_FAILURE, comment, message, null);
                } finally {
                    httpPut.releaseConnection();
                }
            } else {
                logger.info("Legacy comment has been updated. It will be ignored in this ZC version.");
            }
        }
    }

    /**
     * Reads the body once and returns the first element of its entries array. Each failure path,
     * whether an unparseable body, no entries array or an empty array, posts an
     * ISSUE_ADD_COMMENT_FAILURE activity and returns null, so callers need only a null check. The
     * response stream is consumed here and cannot be read again.
     */
    private JSONObject getEntries(HttpResponse httpResponse, Comment comment) throws IOException {
        String content = IOUtils.toString(httpResponse.getEntity().getContent());
        JSONObject jsonResponse = null;
        try {
            JSONTokener tokener = new JSONTokener(content);
            jsonResponse = new JSONObject(tokener);
        } catch (JSONException e) {
            logger.error("Failed to parse JSON response: " + content);
            handlerRequestErrorOnCommentsOperation(ISSUE_ADD_COMMENT_FAILURE, comment, httpResponse.getStatusLine().toString(), content);
        }
        if (jsonResponse != null) {
            JSONObject records = null;
            try {
                records = getRecords(jsonResponse.getJSONArray("entries"));
            } catch (JSONException e) {
                logger.error("There is not an entries list in the JSON response: " + content);
                handlerRequestErrorOnCommentsOperation(ISSUE_ADD_COMMENT_FAILURE, comment, httpResponse.getStatusLine().toString(), content);
                return null;
            }

            if (records != null) {
                return records;
            } else {
                logger.error("The entries list is empty in the JSON response: " + content);
                handlerRequestErrorOnCommentsOperation(ISSUE_ADD_COMMENT_FAILURE, comment, httpResponse.getStatusLine().toString(), content);
            }
        }
        return null;
    }

    /**
     * Turns the per-record results into one Jira activity. Both feedComments and sfComments must
     * be present, since a missing key throws JSONException to the caller. With no success the
     * activity is ISSUE_SEND_COMMENT_FAILURE; otherwise it is ISSUE_SEND_COMMENT. For example,
     * successes ['1001','1002'] and failure {no access: ['1003']} give "'1001' and '1002';
     * However, '1003' was not updated because no access."
     */
    private void processEntries(Comment comment, JSONObject entries) throws JSONException {
        if (entries != null) {
            JSONArray feedComments = entries.getJSONArray("feedComments");
            JSONArray sfComments = entries.getJSONArray("sfComments");
            // When both lists are empty, a bare failure activity is posted with neither comment
            // text nor details.
            if (feedComments.length() == 0 && sfComments.length() == 0) {
                logger.warn("Error sending comment on Salesforce. The response from SF does not have SF and feed comments");
                try {
                    salesforceJiraActivityService.postIssueActivity(comment.getAuthorApplicationUser(), comment.getIssue().getKey(),
                                                                    ISSUE_ADD_COMMENT_FAILURE);
                } catch (Exception e) {
                    logger.warn("Could not post issue activity after Salesforce comment", e);
                }
            } else {
                List<String> successfulComment = new LinkedList<String>();
                HashMap<String, List<String>> unsuccessfulComment = new HashMap<String, List<String>>();
                if (feedComments.length() != 0) {
                    manageFeedWarningComments(feedComments, successfulComment, unsuccessfulComment);
                }
                if (sfComments.length() != 0) {
                    manageSFWarningComments(sfComments, successfulComment, unsuccessfulComment);
                }
                try {
                    String details = "";
                    if (successfulComment.isEmpty()) {
                        details = " " + generateActivityMessage(unsuccessfulComment) + ".";
                        salesforceJiraActivityService.postIssueActivity(comment.getAuthorApplicationUser(), comment.getIssue().getKey(),
                                                                        shrinkComment(comment.getBody(), MAXIMUM_LENGH_COMMENT), details,
                                                                        ISSUE_SEND_COMMENT_FAILURE);
                    } else {
                        details = makeOxfordList(successfulComment);
                        if (!unsuccessfulComment.isEmpty()) {
                            details += "; However, " + generateActivityMessage(unsuccessfulComment) + ".";
                        }

                        salesforceJiraActivityService.postIssueActivity(comment.getAuthorApplicationUser(), comment.getIssue().getKey(),
                                                                        shrinkComment(comment.getBody(), MAXIMUM_LENGH_COMMENT), details,
                                                                        ISSUE_SEND_COMMENT);
                    }
                } catch (Exception e) {
                    logger.warn("Could not post issue activity after Salesforce comment", e);
                }
            }
        }
    }

    /**
     * Builds one clause per error message, listing its records with "was" for exactly one record
     * and "were" otherwise, and joins the clauses with ", ". The final setLength strips the
     * trailing ", " and gives "" for an empty map. Clauses follow HashMap iteration order, so
     * their order is not fixed.
     */
    private String generateActivityMessage(HashMap<String, List<String>> unsuccessfulComment) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : unsuccessfulComment.entrySet()) {
            List<String> listObjects = entry.getValue();
            String objects = makeOxfordList(listObjects);
            builder.append(objects);
            if (listObjects.isEmpty() || listObjects.size() != 1) {
                builder.append(" were not updated because ");
            } else {
                builder.append(" was not updated because ");
            }
            builder.append(entry.getKey()).append(", ");
        }
        builder.setLength(Math.max(builder.length() - 2, 0));
        return builder.toString();
    }

    /**
     * Feed-item results name their record by parentId. Only results whose parentId has a local
     * SalesforceEntity are counted, using the first match; results for unknown records are left
     * out of the activity.
     */
    private void manageFeedWarningComments(JSONArray feedComments, List<String> successfulComment,
                                           HashMap<String, List<String>> unsuccessfulComment) throws JSONException {
        for (int i = 0; i < feedComments.length(); i++) {
            JSONObject object = feedComments.getJSONObject(i);
            String parentId = object.getString("parentId");
            SalesforceEntity[] entities = salesforceEntityService.findAll(parentId);
            SalesforceEntity entity = (entities != null && entities.length > 0) ? entities[0] : null;
            if (entity != null) {
                addComment(successfulComment, unsuccessfulComment, object, entity);
            }
        }
    }

    /**
     * Classifies one result by its action text: the text null marks a failure grouped under its
     * errorMessage, POSTED or UPDATED marks a success, and any other action is ignored. Records
     * are labelled with the entity value in single quotes, for example '00001001'.
     */
    private void addComment(List<String> successfulComment, HashMap<String, List<String>> unsuccessfulComment, JSONObject object,
                            SalesforceEntity entity) throws JSONException {
        String mandatoryField = "'" + entity.getValue() + "'";
        String action = object.getString("action");
        if (action.equals("null")) {
            String errorMessage = object.getString("errorMessage");
            List<String> element = unsuccessfulComment.get(errorMessage);
            if (element == null) {
                element = new LinkedList<String>();
            }
            element.add(mandatoryField);
            unsuccessfulComment.put(errorMessage, element);
        } else if (action.equals("POSTED") || action.equals("UPDATED")) {
            successfulComment.add(mandatoryField);
        }

    }

    /**
     * Works like manageFeedWarningComments, but case-comment results name their record by caseId,
     * and any result with a non-null errorMessage is also logged as a warning.
     */
    private void manageSFWarningComments(JSONArray feedComments, List<String> successfulComment,
                                         HashMap<String, List<String>> unsuccessfulComment) throws JSONException {
        for (int i = 0; i < feedComments.length(); i++) {
            JSONObject object = feedComments.getJSONObject(i);
            if (!object.isNull("errorMessage")) {
                logger.warn(object.toString());
            }
            String parentId = object.getString("caseId");
            SalesforceEntity[] entities = salesforceEntityService.findAll(parentId);
            SalesforceEntity entity = (entities != null && entities.length > 0) ? entities[0] : null;
            if (entity != null) {
                addComment(successfulComment, unsuccessfulComment, object, entity);
            }
        }
    }

    /**
     * Joins the items with ", " and puts " and " before the last one: [a] gives a, [a,b] gives "a
     * and b", [a,b,c] gives "a, b and c", and [] gives "".
     */
    private String makeOxfordList(List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                if (i == items.size() - 1) {
                    builder.append(" and ");
                } else {
                    builder.append(", ");
                }
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /**
     * Handles a "#linktocase #CaseNumber" comment by posting a TextPost FeedItem on that case. The
     * post carries the comment rewritten to "#linktojira #IssueKey" plus the usual author footer,
     * and the case id comes from getIdByCaseNumber. Each failure becomes an
     * ISSUE_LINK_TO_CASE_FAILURE activity: a missing case number, a failed rewrite, an unknown
     * case, an error status or an exception.
     */
    @Override
    public void linkToCase(Comment comment, ApplicationUser user) { //method #LinkToCase
        // (?i) makes the removal case-insensitive, so no casing of #salesforce reaches the case
        // feed or the case-number parsing.
        String commentBody = comment.getBody().replaceAll("(?i)#salesforce", "");
        String caseNumber = getCaseNumberFromCommentBody(commentBody);
        String foot = "\n-" + comment.getIssue().getKey() + " - " + comment.getAuthorApplicationUser().getDisplayName() + " (" +
                comment.getAuthorApplicationUser().getUsername() + ")";

        if (caseNumber != null && caseNumber.length() > 0) {
            String resource = "/sobjects/FeedItem";
            String issueKey = comment.getIssue().getKey();
            // For example, "please #linktocase #00001001" on issue ABC-1 becomes "please
            // #linktojira #ABC-1".
            String cleanedCommentBody = replaceWithLinkToJiraPattern(commentBody, caseNumber, issueKey);

            if (cleanedCommentBody != null && !cleanedCommentBody.isEmpty()) {
                // The URI is set later, once a case id is known.
                HttpEntityEnclosingRequestBase method = new HttpPost();
                method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
                JSONObject caseFeed = new JSONObject();
                String caseId = getIdByCaseNumber(caseNumber);

                if(caseId != null && !caseId.isEmpty()){
                    try {
                        caseFeed.put("ParentId", caseId);
                        caseFeed.put("Body", cleanedCommentBody + foot);
                        caseFeed.put("Type", "TextPost");
                        method.setURI(URI.create(getRestUrl(resource)));
                        method.setEntity(new StringEntity(caseFeed.toString(), "UTF-8"));

                        if (logger.isDebugEnabled()) {
                            logger.debug("Sending request: " + method);
                        }

                        HttpResponse httpResponse = sendRequest(method);

                        // Only statuses above 299 count as failures; a successfully created
                        // FeedItem produces no activity.
                        if (httpResponse.getStatusLine().getStatusCode() > 299) {
                            logger.error("Error adding post to linking issue to Salesforce. Response Status: " + httpResponse.getStatusLine());
                            String reponseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                            handlerRequestErrorOnCommentsOperation(ISSUE_LINK_TO_CASE_FAILURE, comment, httpResponse.getStatusLine().toString(),
                                                                   reponseContent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handlerRequestErrorOnCommentsOperation(ISSUE_LINK_TO_CASE_FAILURE, comment,
                                                               "Error posting case feed for linking case on Salesforce", null);
                    }finally{
                        method.releaseConnection();
                    }
                }else{
                    String message = "Failed to retrieve Id for CaseNumber=" + caseNumber;
                    handlerRequestErrorOnCommentsOperation(ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
                }

            } else {
                String message = "Failed to replace comment body with #linktojira #" + issueKey;
                handlerRequestErrorOnCommentsOperation(ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
            }
        } else {
            String message = "There is no valid CaseNumber after '" + LINK_TO_CASE_HASHTAG_PATTERN +
                    "'. {format: " + LINK_TO_CASE_HASHTAG_PATTERN + " #CaseNumber ex: " +
                    LINK_TO_CASE_HASHTAG_PATTERN + " #00001001}";
            handlerRequestErrorOnCommentsOperation(ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
        }
    }

    /**
     * Attributes the upload to the user of the current Jira request.
     */
    @Override
    public boolean addAttachment(Attachment attachment, String entityId) throws Exception {
         return addAttachment(attachment, entityId, authContext.getUser());
    }

    /**
     * Uploads a Jira attachment as a classic Salesforce Attachment on entityId by POSTing its
     * Base64 content as JSON. It returns true and posts a success activity on 201. Any exception
     * while reading, sending or reading the reply is replaced by a generic connection exception.
     * For other statuses it throws an exception carrying the first error item's message,
     * capitalised, or an empty message when none could be read.
     */
    @Override
    public boolean addAttachment(Attachment attachment, String entityId,ApplicationUser user) throws Exception {
        String userEmailAddress =  user.getEmailAddress() != null && !user.getEmailAddress().isEmpty() ? String.format("(%s)", user.getEmailAddress()) : "";
        String salesforceId = null;
        String restUrl = getRestUrl("/sobjects/Attachment" + (salesforceId == null ? "" : ("/" + salesforceId)));

        HttpEntityEnclosingRequestBase method = (salesforceId == null) ? new HttpPost(restUrl) : new HttpPatch(restUrl);
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        try {
            String reponseContent = null;
            try {
                // The whole file is read into memory and Base64 encoded, so the JSON body is
                // roughly four thirds of the file size.
                byte[] attachmentContent = attachmentManager.streamAttachmentContent(attachment, IOUtils::toByteArray);
                JSONObject jsonAttachment = new JSONObject();
                jsonAttachment.put("ParentId", entityId);
                jsonAttachment.put("Name", attachment.getFilename());
                jsonAttachment.put("ContentType", attachment.getMimetype());
                jsonAttachment.put("Body", Base64.encodeBase64String(attachmentContent));
                jsonAttachment.put("Description",  String.format("Sent from JIRA %s by %s %s", attachment.getIssue().getKey(),  user.getUsername(), userEmailAddress));
                if (logger.isDebugEnabled()) {
                    logger.debug("Attachment Issue Key, Id:" + attachment.getIssue().getKey() + ", " + attachment.getId());
                    logger.debug("Attachment size:" + attachmentContent.length);
                }


                method.setEntity(new StringEntity(jsonAttachment.toString(), "UTF-8"));
                HttpResponse clientResponse = sendRequest(method);
                reponseContent = IOUtils.toString(clientResponse.getEntity().getContent());
                if (clientResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                	try {
                		salesforceJiraActivityService.postIssueActivity(attachment.getAuthorObject(), attachment.getIssue().getKey(), SalesforceJiraActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS);
                	} catch (Exception e) {
                		logger.warn("Could not post issue activity after send attachment", e);
                	}
                    return true;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Response Status: " + clientResponse.getStatusLine());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                e.printStackTrace();
                throw new Exception("Can't send attachment to Salesforce, check connection or try again later");
            }

            if (reponseContent != null) {
                String errorMessage = "";
                if (logger.isDebugEnabled()) {
                    logger.debug("Response Content: " + reponseContent);
                }
                try {
                    JSONArray responseArray = new JSONArray(reponseContent);
                    if (responseArray.length() > 0) {
                        JSONObject response = responseArray.getJSONObject(0);
                        if (response != null && response.has("message")) {
                            errorMessage = response.getString("message");
                        }
                    }
                } catch (Exception e) {
                    logger.error("It was not possible to get a message error from the response: " + e.getMessage());
                }
                if (errorMessage != null) {
                    String message = errorMessage.trim();
                    // Only the first letter is changed, so "required field missing" becomes
                    // "Required field missing".
                    if (message.length() > 0 && Character.isLowerCase(message.charAt(0))) {
                        errorMessage = "" + Character.toUpperCase(message.charAt(0));
                        if (message.length() > 1) {
                            errorMessage += message.substring(1);
                        }
                    }
                }
                throw new Exception(errorMessage);
            }

            return false;
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Uploads a Jira attachment as a Salesforce File in one composite request with three chained
     * subrequests: create a ContentVersion, query its ContentDocumentId, then link that document
     * to entityId. allOrNone makes Salesforce roll back all three if one fails. Returns true,
     * after posting a success activity, only when every subrequest reports a status of 299 or
     * less.
     */
    @Override
    public boolean addAttachmentAsSalesforceFile(Attachment attachment, String entityId) throws Exception {
        String restUrl = getRestUrl("/composite");

        JSONObject composite = new JSONObject();
        composite.put("allOrNone",true);

        // The order matters because later subrequests refer to earlier ones by referenceId, for
        // example @{NewContentVersion.id}.
        List<JSONObject> compositeRequest = new ArrayList();
        compositeRequest.add(buildContentVersionBodyRequest(attachment));
        compositeRequest.add(buildContentDocumentBodyRequest());
        compositeRequest.add(buildContentDocumentLinkBodyRequest(entityId));

        composite.put("compositeRequest", compositeRequest);

        HttpEntityEnclosingRequestBase method = new HttpPost(restUrl);

        try{
            method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
            method.setEntity(new StringEntity(composite.toString(),"UTF-8"));

            HttpResponse httpResponse = sendRequest(method);
            String reponseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            if(!checkIfAllRequestsWereCompleted(reponseContent)){
                return false;
            }else {
            	try {
            		salesforceJiraActivityService.postIssueActivity(attachment.getAuthorObject(), attachment.getIssue().getKey(), SalesforceJiraActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS);
            	} catch (Exception e) {
            		logger.warn("Could not post issue activity after send attachment", e);
            	}
                return true;
            }

        }finally{
            method.releaseConnection();
        }
    }

    /**
     * Posts a LinkPost FeedItem with the given body to every Salesforce record linked to the
     * issue, titled with the issue key and linking to the issue's browse URL. Each record gets its
     * own request, and a failure on one is logged while the loop goes on. Nothing is reported back
     * to Jira.
     */
    @Override
    public void addPost(String postBody, String issueKey) {
        String resource = "/sobjects/FeedItem";
        String issueURL;

        issueURL = jiraBaseUrls.baseUrl();

        if (!issueURL.endsWith("/")) {
            issueURL = issueURL + "/";
        }
        issueURL = issueURL + "browse/" + issueKey;

        // The targets come from the local link store, one FeedItem per stored link.
        for (IssueSalesforce issueSF : this.issueSFService.findByIssueKey(issueKey)) {

            HttpEntityEnclosingRequestBase method = new HttpPost();
            method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);

            JSONObject sfObjectFeed = new JSONObject();
            String sfObjectId = issueSF.getSalesforceId();

            try {
                sfObjectFeed.put("ParentId", sfObjectId);
                sfObjectFeed.put("Body", postBody);
                sfObjectFeed.put("Type", "LinkPost");
                sfObjectFeed.put("Title", issueKey);
                sfObjectFeed.put("LinkUrl", issueURL);

                method.setURI(URI.create(getRestUrl(resource)));
                method.setEntity(new StringEntity(sfObjectFeed.toString(), "UTF-8"));

                if (logger.isDebugEnabled()) {
                    logger.debug("Adding Post: " + sfObjectFeed + " -> " + method);
                }

                HttpResponse httpResponse = sendRequest(method);
                if (logger.isDebugEnabled()) {
                    logger.debug("Response Status: " + httpResponse.getStatusLine());
                }
                String reponseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    // The created reply is parsed only for the log; a malformed body ends up in
                    // the catch and is logged as a post error.
                    JSONObject jsonResponse = new JSONObject(new JSONTokener(reponseContent));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Response Content: " + reponseContent);
                    }
                } else if (httpResponse.getStatusLine().getStatusCode() > 299) {
                    logger.error("Error adding post to Salesforce. Response Status: " + httpResponse.getStatusLine());
                }
            } catch (Exception e) {
                logger.error("Error adding post to Salesforce Object with id=" + sfObjectId, e);
            } finally {
                method.releaseConnection();
            }
        }
    }

    /**
     * GETs the identity URL saved from the token response and returns its JSON. Returns null when
     * no identity URL is stored, on any status other than 200, or on an exception.
     */
    @Override
    public JSONObject getUserIdentity() {
        identityUrl =zAppProperties.getSalesforceIdentityUrl();
        if (identityUrl == null) {
            return null;
        }
        String resource = identityUrl;
        HttpGet httpGet = new HttpGet(URI.create(resource));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            return new JSONObject(responseContent);
        } catch (Exception e) {
            logger.error("Could not retrieve authenticated user identity data. Using url: " + identityUrl, e);
        } finally {
            httpGet.releaseConnection();
        }

        return null;
    }

    /**
     * Calls the package's ZRestInfo endpoint and returns its JSON on 200. Failures are turned into
     * {error: ...}: forbidden or unauthorized for 403 or 401, not_found for 404, and otherwise the
     * lower-cased message from an error object or, failing that, from the first item of an error
     * array. Returns null without a stored instance URL or on an exception.
     */
    @Override
    public JSONObject getPackageInfo() {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        if (instanceUrl == null) {
            return null;
        }
        String resource = "%s/services/apexrest/%s/ZRestInfo";
        HttpGet httpGet = new HttpGet(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX)));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (logger.isDebugEnabled()) {
                logger.debug("Sending request: " + httpGet);
            }
            JSONObject jsonResponse = null;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                jsonResponse = new JSONObject(responseContent);
            } else {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ||
                        httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    // Reached only when the retry inside sendRequest also got 401 or 403.
                    String error = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) ? "forbidden" : "unauthorized";
                    jsonResponse = new JSONObject();
                    jsonResponse.put("error", error);
                } else {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        jsonResponse = new JSONObject();
                        jsonResponse.put("error", "not_found");
                    } else {
                        String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                        JSONObject jsonCache;
                        try {
                            jsonCache = new JSONObject(responseContent);
                            jsonResponse = new JSONObject();
                            jsonResponse.put("error", jsonCache.getString("message").toLowerCase());
                        } catch (JSONException e) {
                            // Falls back to the array form of a Salesforce error when the body is
                            // not an object. A parse failure here ends in the outer catch, and the
                            // method returns null.
                            JSONArray jsonCache2 = new JSONArray(responseContent);
                            jsonResponse = new JSONObject();
                            jsonResponse.put("error", jsonCache2.getJSONObject(0).getString("message").toLowerCase());
                        }
                    }
                }
            }

            return jsonResponse;
        } catch (Exception e) {
            logger.error("Could not retrieve Package Info. Using url: " + httpGet, e);
        } finally {
            httpGet.releaseConnection();
        }

        return null;
    }

    /**
     * Sends a DELETE to ZRestIssueMassDelete with the project key in the query string and maps the
     * outcome to JSON. On 200 it returns the body; otherwise it returns an error field for 400,
     * for 403 or 401, for 404, or a generic internal server error. Returns null on an exception.
     */
    @Override
    public JSONObject sendDeletedProjectNotification(String projectKey) {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        String resource = "%s/services/apexrest/%s/ZRestIssueMassDelete?projectKey=%s";
        HttpDelete httpDelete = new HttpDelete(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX, projectKey)));
        httpDelete.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);

        try {
            JSONObject jsonResponse = null;
            HttpResponse httpResponse = sendRequest(httpDelete);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                jsonResponse = new JSONObject(responseContent);
            } else {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                    jsonResponse = new JSONObject();
                    jsonResponse.put("error", "Missing parameter projectKey");
                } else {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ||
                            httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        String error = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) ? "forbidden" : "unauthorized";
                        jsonResponse = new JSONObject();
                        jsonResponse.put("error", error);
                    } else {
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                            jsonResponse = new JSONObject();
                            jsonResponse.put("error", "not_found");
                        } else {
                            jsonResponse = new JSONObject();
                            jsonResponse.put("error", "internal server error");
                        }
                    }
                }
            }

            return jsonResponse;
        } catch (Exception e) {
            logger.error("Could not notify Deleted Project with Key '" + projectKey + "'", e);
        } finally {
            httpDelete.releaseConnection();
        }

        return null;
    }

    /**
     * Queries the Attachments child relationship of one record of type concept and returns the
     * name-keyed map from parseJsonCaseAttachments. A blank id, a non-200 reply or an exception
     * gives an immutable empty map, so callers must not add to the result.
     */
    @Override
    public Map<String, Map<String, Object>> getSFAttachmentsList(String concept, String entityId) {
        if (entityId == null || entityId.trim().isEmpty()) {
            return Collections.emptyMap();
        }

        HttpGet httpGet = null;
        try {
            //get case attachments
            httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + "SELECT+Id," + "+(SELECT+Id,Name,BodyLength+FROM+Attachments)+FROM+" + concept +
                "+WHERE+Id='" + toSoqlLiteral(entityId) + "'")));
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject jsonResponse = new JSONObject(responseContent);
                if (logger.isDebugEnabled()) {
                    logger.debug("JSON Response on getSFAttachmentsList for Concept=" + concept + " with Id=" + entityId + " :" +
                            jsonResponse.toString());
                }
                return parseJsonCaseAttachments(jsonResponse.getJSONArray("records"));
            }
        } catch (Exception e) {
            logger.error("Could not retrieve Case Attachments for Concept=" + concept + " with Id=" + entityId, e);
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Lists Files linked to entityId through ContentDocumentLink and returns the map from
     * parseJsonEntitySalesforceFiles. A blank id, a non-200 reply or an exception gives an
     * immutable empty map.
     */
    @Override
    public Map<String, Map<String, Object>> getSalesforceFilesList(String entityId) {
        if (entityId == null || entityId.trim().isEmpty()) {
            return Collections.emptyMap();
        }

        // entityId goes through toSoqlLiteral, so its quotes and backslashes are escaped and the
        // value is URL-encoded inside the quoted literal.
        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + "SELECT+ContentDocument.Id,ContentDocument.Title,ContentDocument.FileExtension,ContentDocument.ContentSize+FROM+ContentDocumentLink+WHERE+LinkedEntityId='" +    toSoqlLiteral(entityId) + "'")));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject jsonResponse = new JSONObject(responseContent);
                if (logger.isDebugEnabled()) {
                    logger.debug("JSON Response on getSalesforceFilesList for " + entityId + " :" + jsonResponse.toString());
                }
                return parseJsonEntitySalesforceFiles(jsonResponse.getJSONArray("records"));
            }
        } catch (Exception e) {
            logger.error("Could not retrieve Salesforce Files for Entity with Id: " + entityId, e);
        } finally {
            httpGet.releaseConnection();
        }

        return Collections.emptyMap();
    }

    /**
     * Fetches the requested fields of the given records of type concept with one SOQL query that
     * uses + for spaces. For example, params [Id,Subject], ids [a,b] and concept Case give
     * SELECT+Id,Subject+FROM+Case+WHERE+Id+IN+('a',+'b'). Returns the raw query result, which may
     * continue through nextRecordsUrl. Empty input, a non-200 reply or an exception gives an empty
     * JSONObject.
     */
    @Override
    public JSONObject getSFConceptData(List<String> params, List<String> entitiesIds, String concept) {
        JSONObject results = new JSONObject();
        if (params == null || params.isEmpty() || concept == null || concept.trim().isEmpty() || entitiesIds.isEmpty()) {
            return results;
        }
        String strEntitiesIds = getEntitiesIdsString(entitiesIds);
        String strParams = getParamsString(params);
        String query = "SELECT+";
        query += strParams;
        query += "+FROM+" + concept;
        query += "+WHERE+Id+IN+";
        query += strEntitiesIds;

        if (logger.isDebugEnabled()) {
            logger.debug("Query size: " + query.length());
            logger.debug("Query: " + query);
        }

        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + query)));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject jsonResponse = new JSONObject(responseContent);
                if (logger.isDebugEnabled()) {
                    logger.debug("JSON Response on getSFConceptData for " + concept + " :" + jsonResponse.toString());
                }
                return jsonResponse;
            }
        } catch (Exception e) {
            logger.error("Could not retrieve Values for Concept: " + concept, e);
        } finally {
            httpGet.releaseConnection();
        }

        return results;
    }

    /**
     * Follows a nextRecordsUrl from an earlier query result. That URL is relative, so it is
     * prefixed with the stored instance URL. A non-200 reply or an exception gives an empty
     * JSONObject, and concept only appears in log text.
     */
    @Override
    public JSONObject getNextSFConceptData(String concept, String nextRecordsUrl) {
        JSONObject results = new JSONObject();
        HttpGet httpGet = new HttpGet(zAppProperties.getSalesforceInstanceUrl() + nextRecordsUrl);

        try {
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject jsonResponse = new JSONObject(responseContent);
                if (logger.isDebugEnabled()) {
                    logger.debug("JSON Response on getNextSFConceptData for " + concept + " from '" + nextRecordsUrl + "':" +
                            jsonResponse.toString());
                }
                return jsonResponse;
            }
        } catch (Exception e) {
            logger.error("Could not retrieve next records for Concept: " + concept + " from '" + nextRecordsUrl + "'", e);
        } finally {
            httpGet.releaseConnection();
        }

        return results;
    }

    /**
     * Builds a SOQL IN list with + standing for the URL space, each id escaped and encoded by
     * toSoqlLiteral. For example, [a,b] gives ('a',+'b'), and an empty list gives ().
     */
    public String getEntitiesIdsString(List<String> entitiesIds) {
        String strEntitiesIds = "(";
        for (int i = 0; i < entitiesIds.size(); i++) {
            if (i > 0) {
                strEntitiesIds += ",+";
            }
            strEntitiesIds += "'" + toSoqlLiteral(entitiesIds.get(i)) + "'";
        }
        strEntitiesIds += ")";

        return strEntitiesIds;
    }

    /**
     * Joins field names with commas exactly as given, with no escaping, so [Id,Subject] gives
     * Id,Subject.
     */
    public String getParamsString(List<String> params) {
        String strParams = "";
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                strParams += ",";
            }
            strParams += params.get(i);
        }

        return strParams;
    }

    /**
     * The current Jira request's user is the one used to load the other linked issues.
     */
    @Override
    public void updateCasesFromIssue(Issue issue) {
        updateCasesFromIssue(issue, authContext.getUser());
    }

    /**
     * For each Salesforce record linked to the issue, sends updateCase only when
     * isPossibleToCloseCase finds no other linked issue still open. Null link entries are skipped.
     */
    @Override
    public void updateCasesFromIssue(Issue issue, ApplicationUser user) {
        logger.debug("Updating case from Issue: " + issue);

        for (IssueSalesforce issueSalesforce : this.issueSFService.findByIssueKey(issue.getKey())) {
            if (issueSalesforce == null) {
                logger.debug("Issue Salesforce null");
                continue;
            }

            if (isPossibleToCloseCase(issueSalesforce.getSalesforceId(), user, issue.getKey())) {
                updateCase(issueSalesforce.getSalesforceId(), null);
            }
        }
    }

    /**
     * Walks every issue linked to the record, skipping the issue being closed, compared ignoring
     * case. Another issue that loads for the user and has no resolution date blocks the update,
     * while one that getIssue returns as null does not. With no other linked issues the answer is
     * true.
     */
    private boolean isPossibleToCloseCase(String salesforceId, ApplicationUser user, String closedIssueKey) {
        List<String> linkedIssues = this.issueSFService.getRelatedIssueKeys(salesforceId);
        for (String issueKey : linkedIssues) {
            if(issueKey.equalsIgnoreCase(closedIssueKey)){
                continue;
            }
            Issue issue = jiraUtils.getIssue(user, issueKey);
            if ((issue != null) && (issue.getResolutionDate() == null)) {
                logger.debug("Not possible to close case: " + salesforceId + " because Issue: " + issue + " does not have a resolution date: " +
                             issue.getResolutionDate());
                return false;
            }
        }
        logger.debug("Case can be closed: " + salesforceId);
        return true;
    }

    /**
     * PATCHes Case/caseId with an empty JSON object and gives no result to the caller. Error
     * statuses are logged at error level and exceptions at debug level. A null or empty caseId
     * sends nothing.
     */
    private void updateCase(String caseId, Issue issue) {
        logger.debug("Updating Case: " + caseId);
        HttpEntityEnclosingRequestBase method = new HttpPatch();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        JSONObject caseObj = new JSONObject();

        if (caseId != null && !caseId.isEmpty()) {
            try {
                method.setURI(URI.create(getRestUrl("/sobjects/Case/" + caseId)));
                method.setEntity(new StringEntity(caseObj.toString(), "UTF-8"));

                if (logger.isDebugEnabled()) {
                    logger.debug("Updating Case: " + caseId + " -> " + method);
                }

                HttpResponse httpResponse = sendRequest(method);

                if (logger.isDebugEnabled()) {
                    logger.debug("Response Status: " + httpResponse.getStatusLine());
                }

                if (httpResponse.getStatusLine().getStatusCode() > 299) {
                    logger.error("Error updating case: " + caseId + " Request status code: " + httpResponse.getStatusLine().getStatusCode());
                }

                if (httpResponse.getEntity() != null) {
                    String reponseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Response Content: " + reponseContent);
                    }
                }
            } catch (Exception e) {
                logger.debug("Could not update Salesforce Object with id=" + caseId + " from Issue with key=" + (issue != null ? issue.getKey() : null), e);
            } finally {
                method.releaseConnection();
            }
        }
    }

    /**
     * Returns the describe JSON of an sObject type, meaning its fields and their properties, or
     * null on a non-200 reply or an exception. The field helpers below are built on it.
     */
    @Override
    public JSONObject getConceptMetadata(String conceptName) {
        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/sobjects/" + conceptName + "/describe")));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            JSONObject jsonResponse = new JSONObject(responseContent);

            return jsonResponse;
        } catch (Exception e) {
            logger.error("Could not retrieve describe for Concept: " + conceptName, e);
        } finally {
            httpGet.releaseConnection();
        }

        return null;
    }

    /**
     * Fetches describe/layouts for the type, narrowed to one record type when recordType is not
     * empty. A non-200 reply returns null, while any exception is logged and replaced by a generic
     * one, so callers must handle both outcomes.
     */
    @Override
    public JSONObject getConceptLayout(String conceptName, String recordType) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/sobjects/" + conceptName + "/describe/layouts" + (StringUtils.isEmpty(recordType) ? "" : ("/" + recordType)))));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            return new JSONObject(responseContent);
        } catch (Exception ex) {
            String message = "Failed request to Salesforce for retrieve Layouts. ";
            logger.error(message + ex.getMessage(), ex);
            throw new Exception(message);
        } finally {
            httpGet.releaseConnection();
        }
    }

    /**
     * Finds the field whose name equals field exactly, case included, and returns its
     * picklistValues array. Returns null when the describe fails, the field is absent, or it has
     * no picklist values.
     */
    @Override
    public JSONArray getConceptFieldList(String conceptName, String field) {
        JSONObject metadata = this.getConceptMetadata(conceptName);
        if (metadata != null) {
            JSONArray fields = metadata.optJSONArray("fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i += 1) {
                    JSONObject currentField = fields.optJSONObject(i);
                    if (currentField != null) {
                        String fieldName = currentField.optString("name");
                        if (fieldName != null && fieldName.equals(field))
                            return currentField.optJSONArray("picklistValues");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns every field name in the describe result, lower-cased when ignoreCase is set so
     * callers can test membership without regard to case. Returns null rather than an empty set
     * when the describe fails.
     */
    @Override
    public Set<String> getAccessibleFieldNames(String conceptName, boolean ignoreCase) {

        Set<String> accessibleFields = new HashSet<>();

        JSONObject metadata = this.getConceptMetadata(conceptName);
        if (metadata != null) {
            JSONArray fields = metadata.optJSONArray("fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i += 1) {
                    JSONObject currentField = fields.optJSONObject(i);
                    if (currentField != null) {
                        String fieldName = currentField.optString("name");
                        if (fieldName != null) {
                            if (ignoreCase) {
                                accessibleFields.add(fieldName.toLowerCase());
                            } else {
                                accessibleFields.add(fieldName);
                            }

                        }
                    }
                }
            }
        } else {
            return null;
        }

        return accessibleFields;
    }

    /**
     * Does the same walk as getAccessibleFieldNames but keeps each field's describe object, keyed
     * by name. Under lower-casing, two names that differ only in case collide, and the later one
     * wins.
     */
    @Override
    public Map<String, JSONObject> getAccessibleFields(String conceptName, boolean lowerCase) {

        Map<String, JSONObject> accessibleFields = new HashMap<>();

        JSONObject metadata = this.getConceptMetadata(conceptName);
        if (metadata != null) {
            JSONArray fields = metadata.optJSONArray("fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i += 1) {
                    JSONObject currentField = fields.optJSONObject(i);
                    if (currentField != null) {
                        String fieldName = currentField.optString("name");
                        if (fieldName != null) {
                            if (lowerCase) {
                                accessibleFields.put(fieldName.toLowerCase(), currentField);
                            } else {
                                accessibleFields.put(fieldName, currentField);
                            }

                        }
                    }
                }
            }
        } else {
            return null;
        }

        return accessibleFields;
    }

    /**
     * Pages through a case's CaseComment rows, newest first, optionally filtered by isPublished.
     * Returns null on a non-200 reply or an exception.
     */
    @Override
    public JSONObject getCommentsByCaseId(String id, int limit, int offset, Boolean isPublished) {
        String commentSOQL = "SELECT+CommentBody,CreatedBy.Name,CreatedDate,LastModifiedBy.Name,LastModifiedDate,ParentId,isPublished+FROM+CaseComment+WHERE+ParentId='%s'+ORDER+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";
        String commentSOQLWithStatus = "SELECT+CommentBody,CreatedBy.Name,CreatedDate,LastModifiedBy.Name,LastModifiedDate,ParentId,isPublished+FROM+CaseComment+WHERE+ParentId='%s'+AND+isPublished=%s+ORDER+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";
        // One extra row is requested to detect a further page. For example, limit 10 and offset 20
        // query LIMIT 11 OFFSET 20; if totalSize is 11, nextOffset 30 is added. The extra row
        // stays in records.
        int internalLimit = limit + 1;
        String soql = (isPublished == null) ? String.format(commentSOQL, toSoqlLiteral(id), internalLimit, offset) : String.format(commentSOQLWithStatus, toSoqlLiteral(id), isPublished, internalLimit, offset);

        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + soql)));
        try {
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            JSONObject jsonResponse = new JSONObject(responseContent);
            if (jsonResponse.has("totalSize")) {
                int totalSize = jsonResponse.getInt("totalSize");

                if (totalSize > limit) {
                    jsonResponse.put("nextOffset", offset + limit);
                }
            }
            return jsonResponse;
        } catch (Exception e) {
            logger.error("Failed to retrieve the " + limit + " following comments for Case '" + id + "'", e);
        } finally {
            httpGet.releaseConnection();
        }
        return null;
    }

    /**
     * POSTs a batch of issue event notifications to ZRestIssueUpdater with its own timeout.
     * Success means a JSON object body with status "success". Any other body, or a reply without
     * an entity, gives a failed SalesforceResponse marked as coming from Salesforce.
     * SfResponseErrorException, such as from a failed refresh, is marked the same way; other
     * exceptions are not.
     */
    @Override
    public SalesforceResponse sendIssueEventsNotification(JSONObject notifications) {
        HttpEntityEnclosingRequestBase method = new HttpPost();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        try {
            Integer timeout = null;
            try {
                // base timeout plus 30 seconds for each started block of 50 notifications
                timeout = Long.valueOf(TimeUnit.SECONDS.toMillis(zAppProperties.getSfResponseRequestTimeout() +
                        (int) Math.ceil(Double.valueOf(NotifierService.getSalesforceNotificationLimit()).doubleValue() / 50) * 30)).intValue();
                // For example, a 30 second base and a notification limit of 120 give ceil(120/50)
                // = 3 blocks, so 30 + 90 = 120 seconds, or 120000 ms. A negative value, which only
                // an int overflow of the millisecond total could produce, keeps the client
                // default.
                if (timeout != null && timeout >= 0) {
                    logger.debug("Set connection timeout to " + timeout + "ms for sendIssueEventsNotification(...) method.");
                    method.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
                } else {
                    logger.warn("Invalid timeout = " + timeout + ". Using default timeout = " + zAppProperties.getSfResponseRequestTimeout() +
                            " seconds.");
                }
            } catch (Exception e) {
                logger.error("Failed to set Connection timeout. Using default timeout = " + zAppProperties.getSfResponseRequestTimeout() +
                        " seconds.", e);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Sending issue events notifications to Salesforce:" + notifications);
            }

            if (notifications != null) {
                instanceUrl = zAppProperties.getSalesforceInstanceUrl();
                method.setURI(URI.create(instanceUrl + "/services/apexrest/" + SALESFORCE_PACKAGE_PREFIX + "/ZRestIssueUpdater"));
                method.setEntity(new StringEntity(notifications.toString(), "UTF-8"));

                    if (logger.isDebugEnabled()) {
                        logger.debug("Sending request: " + method);
                    }

    
                HttpResponse httpResponse = sendRequest(method);
                if (logger.isDebugEnabled()) {
                    logger.debug("Response Status: " + httpResponse.getStatusLine());
                }
                // An error status is only logged; the returned outcome is decided by the body
                // below.
                if (httpResponse.getStatusLine().getStatusCode() > 299) {
                    logger.error("Error sending notifications:  Request status code: " + httpResponse.getStatusLine().getStatusCode());
                }

                if (httpResponse.getEntity() != null) {
                    String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Response Content: " + responseContent);
                    }
                    // The check is on raw text. Only a body that starts with { and ends with } is
                    // parsed, so an error array or an HTML page falls through to the failure
                    // response with the raw body.
                    if (responseContent != null && responseContent.startsWith("{") && responseContent.endsWith("}")) {
                        JSONObject jsonResponse = new JSONObject(responseContent);
                        if (jsonResponse.has("status") && jsonResponse.getString("status").equals("success")) {
                            return new SalesforceResponse();
                        }
                    }
                    return new SalesforceResponse(httpResponse.getStatusLine().toString(), responseContent, true);
                } else if (httpResponse.getStatusLine() != null) {
                    return new SalesforceResponse(httpResponse.getStatusLine().toString(), null, true);
                }

            }
        } catch (SfResponseErrorException sfResponseErrorException) {
            logger.error("Cannot send Issue events notification to Salesforce.", sfResponseErrorException);
            String errorMessage = sfResponseErrorException.getMessage();
            return new RestSalesforceService.SalesforceResponse(null, errorMessage, true);
        } catch (Exception e) {
            logger.error("Cannot send Issue events notification to Salesforce.", e);
            String errorMessage = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : UNKNOWN_ERROR_MESSAGE;
            return new RestSalesforceService.SalesforceResponse(null, errorMessage, false);
        } finally {
            method.releaseConnection();
        }
        // Reached when notifications is null, or when the reply has neither an entity nor a status
        // line.
        return new RestSalesforceService.SalesforceResponse(null, UNKNOWN_ERROR_MESSAGE, false);
    }

    /**
     * Calls the package's ZRestAttachments endpoint for one record id and returns its JSON, or
     * null on a non-200 reply or an exception.
     */
    @Override
    public JSONObject getSalesforceAttachmmentByEntityId(String entityId) {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        String resource = "%s/services/apexrest/%s/ZRestAttachments?salesforceId=%s";
        HttpGet httpGet = new HttpGet(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX, entityId)));
        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            return new JSONObject(responseContent);
        } catch (Exception e) {
            logger.error("Could not retrieve Attachments for Entity Id: " + entityId, e);
        } finally {
            httpGet.releaseConnection();
        }
        return null;
    }

    /**
     * Requests a blob path on the instance with the caller's HttpGet and, on 200, hands back the
     * live response stream inside a SalesforceResponse. The connection is not released here, which
     * keeps that stream readable; the caller passed the HttpGet in and is left to release it. A
     * non-200 reply returns the status line and body marked as coming from Salesforce.
     */
    @Override
    public SalesforceResponse getSalesforceAttachment(HttpGet httpGet, String sfAttachmentId, String blobPath) {
        String message = "";
        try {
            httpGet.setURI(URI.create(zAppProperties.getSalesforceInstanceUrl() + blobPath));
            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                logger.info("Body for Attachment '" + sfAttachmentId + "' was succesfull retrieved from Salesforce");
                return new SalesforceResponse(httpResponse.getEntity().getContent());
            } else {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                return new SalesforceResponse(httpResponse.getStatusLine().toString(), responseContent, true);
            }
        } catch (Exception e) {
            String unknownError = "Unknown error. Failed to retrieve body for Attachment '%s' from Salesforce.";
            message = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : String.format(unknownError, sfAttachmentId);
            // Messages from IllegalArgumentException, such as URI.create rejecting a bad path, can
            // echo the input, so they are HTML-escaped before being returned.
            if (e instanceof IllegalArgumentException) {
                message = StringEscapeUtils.escapeHtml4(message);
                logger.debug("ESCAPING -> " + message);
            }
            logger.error(message, e);
            return new RestSalesforceService.SalesforceResponse(null, message, false);
        }
    }

    /**
     * Uses the same stream handover as getSalesforceAttachment but returns the bare stream.
     * Returns null for a null path, a non-200 reply or an exception, and leaves the caller's
     * HttpGet for the caller to release.
     */
    @Override
    public InputStream pullSalesforceFile(HttpGet httpGet, String blobPath) {
        if (blobPath == null) {
            return null;
        }

         InputStream attachment = null;
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        httpGet.setURI(URI.create(instanceUrl + blobPath));
        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                  attachment = httpResponse.getEntity().getContent();;
            }else{
                logger.error("Could not retrieve " + blobPath + "(" + httpResponse.getStatusLine().getStatusCode() + ")");
            }

        } catch (Exception e) {
            logger.error("Could not retrieve " + blobPath, e);
        }
        return attachment;
    }

    /**
     * Reads one page of a record's Chatter feed. When a token is given, it is the page token from
     * a previous response and is appended as the page parameter. Returns null on a non-200 reply
     * or an exception.
     */
    @Override
    public JSONObject getFeedsByEntityId(String entityId, int pageSize, String token) {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        String resource = "%s%s/chatter/feeds/record/%s/feed-elements?pageSize=%s";
        String url = String.format(resource, instanceUrl, REST_PATH, entityId, pageSize) +
                (token != null ? "&page=" + token : "");

        HttpGet httpGet = new HttpGet(URI.create(url));
        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            return new JSONObject(responseContent);
        } catch (Exception e) {
            logger.error("Could not retrieve Case Feeds for Case Id: " + entityId, e);
        } finally {
            httpGet.releaseConnection();
        }

        return null;
    }

    /**
     * Pages a case's EmailMessage rows newest first, with their classic Attachments and linked
     * Files as subqueries. Paging works like getCommentsByCaseId: limit + 1 rows are queried, and
     * nextOffset is added when more than limit come back.
     */
    @Override
    public JSONObject getEmailsByCaseId(String caseId, int limit, int offset) {
        String emailSOQL = "SELECT+BccAddress,CcAddress,CreatedDate,FromAddress,HasAttachment,Id,ParentId,Status,Subject,TextBody,HtmlBody,ToAddress," +
                "(SELECT+BodyLength,ContentType,Id,Name+FROM+Attachments)," +
                "(SELECT+ContentDocumentId,ContentDocument.LatestPublishedVersion.PathOnClient,ContentDocument" +
                ".LatestPublishedVersion.ContentSize,ContentDocument.LatestPublishedVersion.FileType,ContentDocument.LatestPublishedVersionId+FROM" +
                "+ContentDocumentLinks)" +
                "+FROM+EmailMessage+WHERE+ParentId='%s'+ORDER" +
                "+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";
        int internalLimit = limit + 1;

        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + String.format(emailSOQL, toSoqlLiteral(caseId), internalLimit, offset))));

        try {
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            JSONObject jsonResponse = new JSONObject(responseContent);
            if (jsonResponse.has("totalSize")) {
                int totalSize = jsonResponse.getInt("totalSize");
                if (totalSize > limit) {
                    jsonResponse.put("nextOffset", offset + limit);
                }
            }
            return jsonResponse;
        } catch (Exception e) {
            logger.error("Failed to retrieve the " + limit + " following emails for Case '" + caseId + "'", e);
        } finally {
            httpGet.releaseConnection();
        }
        return null;
    }

    /**
     * Reads one page of comments on a feed element, putting token into the page parameter as
     * given. Returns null on a non-200 reply or an exception.
     */
    @Override
    public JSONObject getFeedComments(String feedId, String token) {
        instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        String resource = "%s%s/chatter/feed-elements/%s/capabilities/comments/items?page=%s";
        HttpGet httpGet = new HttpGet(URI.create(String.format(resource, instanceUrl, REST_PATH, feedId, token)));

        try {
            HttpResponse httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            return new JSONObject(responseContent);
        } catch (Exception e) {
            logger.error("Could not retrieve comments for feed with Id=" + feedId + ", token='" + token + "'", e);
        } finally {
            httpGet.releaseConnection();
        }
        return null;
    }

    /**
     * Runs a SOQL string the caller has already made URL-ready. On 200 it returns only the first
     * record, or null if there is none. Otherwise it returns the first item of the error array. An
     * empty string returns an empty object without a request, exceptions give null, and other
     * Throwables are printed.
     */
    @Override
    public JSONObject requestRelatedObjects(String concept, String soql) {
        if (soql.equals("")) {
            return new JSONObject();
        }
        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + soql)));
        JSONObject response = null;
        try {
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            HttpResponse httpResponse = sendRequest(httpGet);
            String responseContent = null;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject JSONResponse = new JSONObject(responseContent);
                return getRecords(JSONResponse.getJSONArray("records"));
            } else {
                responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONArray JSONResponse = new JSONArray(responseContent);
                response = JSONResponse.getJSONObject(0);
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve Object '" + concept + "'", e);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            httpGet.releaseConnection();
        }
        return response;
    }

    /**
     * Creates an sObject of type sfObjectName through the package's internal endpoint, with
     * issueKey in the query string. Returns the reply object as it is, or {message} from the first
     * item of an error array. Returns null for null input, a reply without an entity, or a body of
     * neither shape. Exceptions are logged and rethrown as a generic exception.
     */
    @Override
    public JSONObject createObject(String issueKey, String sfObjectName, JSONObject sfObjectBody) throws Exception {
        String resource = "%s/services/apexrest/%s/internal/sobjects/" + sfObjectName + "?issueKey=" + issueKey;
        HttpEntityEnclosingRequestBase method = new HttpPost();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        try {
            if (sfObjectBody == null) {
                return null;
            }
            instanceUrl = zAppProperties.getSalesforceInstanceUrl();
            method.setURI(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX)));
            method.setEntity(new StringEntity(sfObjectBody.toString(), "UTF-8"));

            if (logger.isDebugEnabled()) {
                logger.debug("Sending request: " + method);
            }

            HttpResponse httpResponse = sendRequest(method);

            if (logger.isDebugEnabled()) {
                logger.debug("Response Status: " + httpResponse.getStatusLine());
            }

            if (httpResponse.getStatusLine().getStatusCode() > 299) {
                logger.error("Error creating Salesforce Object:  Request status code: " + httpResponse.getStatusLine().getStatusCode());
            }
            if (httpResponse.getEntity() == null) return null;
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            if (logger.isDebugEnabled()) {
                logger.debug("Response Content: " + responseContent);
            }
            if (responseContent != null && responseContent.startsWith("{") && responseContent.endsWith("}")) {
                return new JSONObject(responseContent);
            } else if (responseContent != null && responseContent.startsWith("[") && responseContent.endsWith("]")) {
                JSONArray jsonResponse = new JSONArray(responseContent);
                return new JSONObject().put("message", jsonResponse.getJSONObject(0).getString("message"));
            }
        } catch (Exception ex) {
            String message = "Failed request to Salesforce for create Object. ";
            logger.error(message + ex.getMessage(), ex);
            throw new Exception(message);
        } finally {
            method.releaseConnection();
        }
        return null;
    }

    /**
     * PUTs a link request to the package's internal link endpoint. A 200 or 201 body is a JSON
     * array and is wrapped as {records: [...]}. Other statuses return the error object as it is,
     * or {message} from the first item of an error array. Null input or a reply without an entity
     * gives null, and exceptions become a generic exception.
     */
    @Override
    public JSONObject linkObjects(JSONObject sfObjectBody) throws Exception {
        String resource = "%s/services/apexrest/%s/internal/link";
        HttpEntityEnclosingRequestBase method = new HttpPut();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        try {
            if (sfObjectBody == null) {
                return null;
            }
            instanceUrl = zAppProperties.getSalesforceInstanceUrl();
            method.setURI(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX)));
            method.setEntity(new StringEntity(sfObjectBody.toString(), "UTF-8"));

            if (logger.isDebugEnabled()) {
                logger.debug("Sending request: " + method);
            }

            HttpResponse httpResponse = sendRequest(method);

            if (logger.isDebugEnabled()) {
                logger.debug("Response Status: " + httpResponse.getStatusLine());
            }

            if (httpResponse.getEntity() == null) return null;
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                JSONObject result = new JSONObject();
                result.put("records", new JSONArray(responseContent));
                return result;
            }
            logger.error("Error linking Salesforce Objects:  Request status code: " + httpResponse.getStatusLine().getStatusCode());

            if (logger.isDebugEnabled()) {
                logger.debug("Response Content: " + responseContent);
            }
            if (responseContent != null && responseContent.startsWith("{") && responseContent.endsWith("}")) {
                return new JSONObject(responseContent);
            } else if (responseContent != null && responseContent.startsWith("[") && responseContent.endsWith("]")) {
                JSONArray jsonResponse = new JSONArray(responseContent);
                return new JSONObject().put("message", jsonResponse.getJSONObject(0).getString("message"));
            }
        } catch (Exception ex) {
            String message = "Failed request to Salesforce for link Objects. ";
            logger.error(message + ex.getMessage(), ex);
            throw new Exception(message);
        } finally {
            method.releaseConnection();
        }
        return null;
    }

    /**
     * Mirrors linkObjects against the internal unlink endpoint, with the same result shapes and
     * the same exception handling.
     */
    @Override
    public JSONObject unlinkObjects(JSONObject sfObjectBody) throws Exception {
        String resource = "%s/services/apexrest/%s/internal/unlink";
        HttpEntityEnclosingRequestBase method = new HttpPut();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        try {
            if (sfObjectBody == null) {
                return null;
            }
            instanceUrl = zAppProperties.getSalesforceInstanceUrl();
            method.setURI(URI.create(String.format(resource, instanceUrl, SALESFORCE_PACKAGE_PREFIX)));
            method.setEntity(new StringEntity(sfObjectBody.toString(), "UTF-8"));

            if (logger.isDebugEnabled()) {
                logger.debug("Sending request: " + method);
            }

            HttpResponse httpResponse = sendRequest(method);

            if (logger.isDebugEnabled()) {
                logger.debug("Response Status: " + httpResponse.getStatusLine());
            }

            if (httpResponse.getEntity() == null) return null;
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                JSONObject result = new JSONObject();
                result.put("records", new JSONArray(responseContent));
                return result;
            }

            logger.error("Error unlinking Salesforce Objects:  Request status code: " + httpResponse.getStatusLine().getStatusCode());

            if (logger.isDebugEnabled()) {
                logger.debug("Response Content: " + responseContent);
            }
            if (responseContent != null && responseContent.startsWith("{") && responseContent.endsWith("}")) {
                return new JSONObject(responseContent);
            } else if (responseContent != null && responseContent.startsWith("[") && responseContent.endsWith("]")) {
                JSONArray jsonResponse = new JSONArray(responseContent);
                return new JSONObject().put("message", jsonResponse.getJSONObject(0).getString("message"));
            }
        } catch (Exception ex) {
            String message = "Failed request to Salesforce for unlink Objects. ";
            logger.error(message + ex.getMessage(), ex);
            throw new Exception(message);
        } finally {
            method.releaseConnection();
        }
        return null;
    }

    /**
     * Returns the first object of the array, or logs an error and returns null when the array is
     * empty or its first item is not an object. getEntries and requestRelatedObjects rely on that
     * null.
     */
    private JSONObject getRecords(JSONArray records) {
        try {
            return records.getJSONObject(0);
        } catch (JSONException e) {
            logger.error("There is no a record '", e);
        }
        return null;
    }

    /**
     * Resolves a case number to a case id, first from the local entity store and then by a SOQL
     * query on Case. The store is searched with the URL-encoded number, while the query uses the
     * raw number through toSoqlLiteral. Only exactly one match is returned; zero or several rows,
     * a non-200 reply or any exception logs an error and gives null.
     */
    @Override
    public String getIdByCaseNumber(String caseNumber) {
        String rawCaseNumber = caseNumber;
        try {
            caseNumber = URLEncoder.encode(caseNumber, "UTF-8");
        } catch (Exception e1) {
            logger.warn("Failed to encode caseNumber=" + caseNumber);
        }
        SalesforceEntity entity = this.salesforceEntityService.findByValue(caseNumber);

        if (entity != null) {
            return entity.getSalesforceId();
        }

        String caseIdSOQL = "SELECT+Id+FROM+Case+" + "WHERE+CaseNumber='%s'";
        HttpGet httpGet = new HttpGet(URI.create(getRestUrl("/query/?q=" + String.format(caseIdSOQL, toSoqlLiteral(rawCaseNumber)))));

        try {
            httpGet.addHeader("Accept", "application/json; charset=UTF-8");
            HttpResponse httpResponse = sendRequest(httpGet);
            String responseContent = null;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                JSONObject jsonResponse = new JSONObject(responseContent);
                if (jsonResponse.has("totalSize")) {
                    int totalSize = jsonResponse.getInt("totalSize");
                    if (totalSize == 1) {
                        JSONArray records = jsonResponse.getJSONArray("records");
                        return records.getJSONObject(0).getString("Id");
                    } else {
                        throw new Exception("Case with caseNumber='" + caseNumber + "' is not available in Salesforce");
                    }
                }
            }
            throw new Exception("Salesforce response with status=" + httpResponse.getStatusLine() + ", body=" + responseContent);
        } catch (Exception e) {
            logger.error("Failed to retrieve Id for Case Number '" + caseNumber + "'", e);
            return null;
        } finally {
            httpGet.releaseConnection();
        }
    }

    /**
     * Stores a batch of messages for an entity as one ZOperationMessages record in Salesforce,
     * under operation SEND_SALESFORCE_ATTACHMENTS and the given Salesforce user. An empty list
     * sends nothing. The entity id is always the record Name, and case ids also fill the CaseId
     * field. Errors are only logged.
     */
    @Override
    public void postMessagesToSfIfNeeded(List<String> messages, String entityId, String sfUser){
        if(messages.size() == 0) return;

        String resource = "/sobjects/zsfjira__ZOperationMessages__c";
        HttpEntityEnclosingRequestBase method = new HttpPost();
        method.setHeader(SALESFORCE_AUTO_ASSIGN_HEADER, SALESFORCE_AUTO_ASSIGN_HEADER_VALUE);
        JSONObject entityMessage = new JSONObject();

        try {
            String messageForInsert = "";
            for (String message: messages) {
                messageForInsert += message + "; ";
            }
            // Drops the trailing "; ", so [a, b] gives "a; b".
            messageForInsert = messageForInsert.substring(0, messageForInsert.length()-2);
            if(isCaseId(entityId)) {
                entityMessage.put("Name", entityId);
                entityMessage.put("zsfjira__CaseId__c", entityId);
            } else {
                entityMessage.put("Name", entityId);
            }
            entityMessage.put("zsfjira__Message__c", messageForInsert);
            entityMessage.put("zsfjira__Operation__c", "SEND_SALESFORCE_ATTACHMENTS");
            entityMessage.put("zsfjira__Operation_User__c", sfUser);

            method.setURI(URI.create(getRestUrl(resource)));
            method.setEntity(new StringEntity(entityMessage.toString(), "UTF-8"));

            if (logger.isDebugEnabled()) {
                logger.debug("Adding Messages: " + entityMessage + " -> " + method);
            }

            HttpResponse httpResponse = sendRequest(method);
            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());

            if (logger.isDebugEnabled()) {
                logger.debug("Response Status: " + httpResponse.getStatusLine());
                logger.debug("Response Content: " + responseContent);
            }

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Messages added successfully in Salesforce");
                }
            } else {
                logger.error("Error adding messages to Salesforce");
            }
        } catch (Exception e) {
            logger.error("Could not post messages to Salesforce", e);
        }finally{
            method.releaseConnection();
        }
    }

    /**
     * Escapes backslashes first and single quotes second, so the backslash added for a quote is
     * not doubled. The result is then URL-encoded for a query string: it's becomes it\'s and then
     * it%5C%27s. A null value gives the text null, which callers place inside quotes.
     */
    private static String toSoqlLiteral(String value) {
        if (value == null) {
            return "null";
        }
        String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
        try {
            return URLEncoder.encode(escaped, "UTF-8");
        } catch (IOException e) {
            // UTF-8 support is guaranteed by the Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null id is never treated as a case id.
     */
    private boolean isCaseId(String entityId) {
        if(entityId != null) return entityId.substring(0,3).equals("500");
        return false;
    }

    /**
     * Runs a query URL relative to the instance, such as a nextRecordsUrl or
     * /services/data/v56.0/query?q=..., and returns the result on 200. Every other outcome throws
     * a SOQLException, carrying the status and body when a reply exists or the cause when sending
     * failed, so the method never returns null.
     */
    @Override
    public JSONObject executeSOQLQueryByURL(String urlPath) throws SOQLException {
        SOQLException exception = null;
        HttpGet httpGet = new HttpGet(URI.create(zAppProperties.getSalesforceInstanceUrl() + urlPath));

        HttpResponse httpResponse = null;
        try {
            httpResponse = sendRequest(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
                return new JSONObject(responseContent);
            }else {
                exception = buildSOQLException(null, httpResponse);
            }

        } catch (Exception e) {
            logger.error("Failed to executing SOQL -> " +  urlPath, e);
            exception = buildSOQLException(e, httpResponse);
        } finally {
            httpGet.releaseConnection();
        }

        throw exception;
    }

    /**
     * Encodes a plain SOQL string, so "SELECT Id FROM Case" becomes SELECT+Id+FROM+Case. The
     * one-argument URLEncoder.encode uses the platform default charset.
     */
    @Override
    public JSONObject executeSOQLQuery(String query) throws SOQLException {
    	return executeSOQLQueryByURL(REST_PATH + "/query?q=" + URLEncoder.encode(query));
    }

    /**
     * Searches concept for term as a substring of the first listed field and returns Id plus all
     * listed fields for at most limit rows. For example, term ab, concept Account, fields [Name]
     * and limit 10 give SELECT Id,Name FROM Account WHERE Name LIKE '%ab%' LIMIT 10. Returns null
     * on a non-200 reply or any exception, an empty fields list included.
     */
    @Override
    public JSONObject searchObjects(String term, String conceptName, List<String> fields, int limit) {
        HttpGet httpGet = null;
        try {
            String soql = "SELECT Id," + StringUtils.join(fields, ",") + " FROM " +
                conceptName + " WHERE " + fields.get(0) + " LIKE '%" +
                org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(term) + "%' LIMIT " + limit;
            // The whole query is URL-encoded with UTF-8 here, unlike the hand-built queries that
            // use + for spaces.
            httpGet = new HttpGet(URI.create(getRestUrl("/query?q=" + URLEncoder.encode(soql, "UTF-8"))));

            HttpResponse httpResponse = sendRequest(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            String responseContent = IOUtils.toString(httpResponse.getEntity().getContent());
            JSONObject jsonResponse = new JSONObject(responseContent);

            return jsonResponse;
        } catch (Exception e) {
            logger.error("Could not execute search for Concept: " + conceptName + ". " + e.getMessage());
        } finally {
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }

        return null;
    }

    /**
     * Wraps the cause, which is null for a plain error status, and copies the status code and,
     * when it can be read, the body. An unreadable body is printed and left unset.
     */
    private SOQLException buildSOQLException(Exception exception, HttpResponse httpResponse) {
        SOQLException soqlException = new SOQLException(exception);
        if (httpResponse != null) {
            if (httpResponse.getStatusLine() != null) {
                soqlException.setStatus(httpResponse.getStatusLine().getStatusCode());
            }
            if (httpResponse.getEntity() != null) {
                try {
                    soqlException.setResponseBody(IOUtils.toString(httpResponse.getEntity().getContent()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return soqlException;
    }

    /**
     * Takes the first whitespace-separated token after the first #linktocase, found ignoring case,
     * and returns it without its leading #. For example, "#LinkToCase   #00001001 thanks" gives
     * 00001001. A token that does not start with #, or nothing after the tag, gives null.
     */
    private String getCaseNumberFromCommentBody(String commentBody) {
        if (commentBody != null && !commentBody.isEmpty()) {
            int start = commentBody.toLowerCase().indexOf(LINK_TO_CASE_HASHTAG_PATTERN);
            if((start + LINK_TO_CASE_HASHTAG_PATTERN.length()) <= commentBody.length()){

                String tail = commentBody.substring(start + LINK_TO_CASE_HASHTAG_PATTERN.length()).trim();
                String [] pieces = tail.split("\\s+");
                if (pieces.length > 0) {
                    String caseNumber = pieces[0];
                    if (caseNumber.startsWith("#")) {
                        caseNumber = caseNumber.replaceFirst("#", "");
                        return caseNumber;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the tag and the case number in place. The text before the tag is kept, the tag word
     * in its original casing is replaced by #linktojira, and the first occurrence of the case
     * number after it is replaced by the issue key. Pattern.quote and quoteReplacement make both
     * replacements literal, so regex characters in keys or numbers are treated as plain text.
     */
    private String replaceWithLinkToJiraPattern(String commentBody, String caseNumber, String issueKey) {
        if (commentBody != null && !commentBody.isEmpty()) {
            int start = commentBody.toLowerCase().indexOf(LINK_TO_CASE_HASHTAG_PATTERN);
            String before = commentBody.substring(0, start);
            // after starts just past the #, so the tag word is its first ten characters, and the
            // replacement text puts the # back.
            String after = commentBody.substring(start + 1, commentBody.length());

            if ((LINK_TO_CASE_HASHTAG_PATTERN.length() - 1) <= after.length()) {
                String linkToCase = after.substring(0, LINK_TO_CASE_HASHTAG_PATTERN.length() - 1);
                after = after.replaceFirst(Pattern.quote(linkToCase), Matcher.quoteReplacement("#linktojira"));
                after = after.replaceFirst(Pattern.quote(caseNumber), Matcher.quoteReplacement(issueKey));
                return before + after;
            }
        }
        return null;
    }

    /**
     * First composite subrequest: creates a ContentVersion with the attachment's Base64 content,
     * the file name as PathOnClient and the name without extension as Title, so report.pdf gives
     * report. The next subrequest refers to it through its referenceId NewContentVersion.
     */
    private JSONObject buildContentVersionBodyRequest(Attachment attachment) throws Exception {
        String method = "POST";
        String url = "/services/data/" + SALESFORCE_REST_VERSION + "/sobjects/ContentVersion";
        String referenceId = "NewContentVersion";
        JSONObject body = new JSONObject();
        body.put("PathOnClient", attachment.getFilename());
        body.put("Title", FilenameUtils.getBaseName(attachment.getFilename()));
        body.put("IsMajorVersion", false);

        byte[] attachmentContent = attachmentManager.streamAttachmentContent(attachment, IOUtils::toByteArray);
        body.put("VersionData", Base64.encodeBase64String(attachmentContent));

        JSONObject contentVersionBody = new JSONObject();
        contentVersionBody.put("method",method);
        contentVersionBody.put("url",url);
        contentVersionBody.put("referenceId",referenceId);
        contentVersionBody.put("body",body);

        return contentVersionBody;
    }

    /**
     * Second subrequest: queries the ContentDocumentId of the new version through
     * @{NewContentVersion.id}, which Salesforce resolves inside the composite call.
     */
    private JSONObject buildContentDocumentBodyRequest() throws Exception {
        String method = "GET";
        String url = "/services/data/" + SALESFORCE_REST_VERSION + "/query/?q=SELECT+ContentDocumentId+FROM+ContentVersion+WHERE+Id='@{NewContentVersion.id}'";
        String referenceId = "NewContentDocument";

        JSONObject contentDocumentBody = new JSONObject();
        contentDocumentBody.put("method",method);
        contentDocumentBody.put("url",url);
        contentDocumentBody.put("referenceId",referenceId);

        return contentDocumentBody;
    }

    /**
     * Third subrequest: links the document from the query result,
     * @{NewContentDocument.records[0].ContentDocumentId}, to entityId with share type V.
     */
    private JSONObject buildContentDocumentLinkBodyRequest(String entityId) throws Exception {
        String method = "POST";
        String url = "/services/data/" + SALESFORCE_REST_VERSION + "/sobjects/ContentDocumentLink";
        String referenceId = "NewContentDocumentLink";
        JSONObject body = new JSONObject();
        body.put("ContentDocumentId", "@{NewContentDocument.records[0].ContentDocumentId}");
        body.put("LinkedEntityId", entityId);
        body.put("ShareType", "V");

        JSONObject contentDocumentLinkBody = new JSONObject();
        contentDocumentLinkBody.put("method",method);
        contentDocumentLinkBody.put("url",url);
        contentDocumentLinkBody.put("referenceId",referenceId);
        contentDocumentLinkBody.put("body",body);

        return contentDocumentLinkBody;
    }

    /**
     * Returns true only when compositeResponse exists, is not empty, and every subresponse has
     * httpStatusCode 299 or below. A body that is not a JSON object throws JSONException to the
     * caller.
     */
    private boolean checkIfAllRequestsWereCompleted(String responseContent) throws JSONException {
        JSONObject response = new JSONObject(responseContent);
        if(response != null && response.has("compositeResponse") && !response.isNull("compositeResponse")){
            JSONArray compositeResponse = response.getJSONArray("compositeResponse");

            int size = compositeResponse.length();
            if(size <= 0) return false;
            for(int i=0;i<size;i++){
                JSONObject item = compositeResponse.getJSONObject(i);
                int status = item.getInt("httpStatusCode");
                if(status > 299){
                    return false;
                }
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Lists the Salesforce records related to a Jira issue through the zsfjira__ZIssue_SF__c
     * object. It describes that object and maps each custom reference field to its target type,
     * skipping references to ZIssue. It then queries those fields plus three flags for the issue
     * id, following nextRecordsUrl until done, and assigns each row to the first mapped type whose
     * field is filled. Throws when the describe fails and passes on SOQLException from the
     * queries.
     */
    @Override
    public Map<String, List<IssueRelatedEntityBean>> getIssueRelatedEntities(Long issueId) throws Exception {
        String zissueSF = "zsfjira__ZIssue_SF__c";
        JSONObject zIssueDescribe = getConceptMetadata(zissueSF);

        if(zIssueDescribe != null){
            Map<String, List<IssueRelatedEntityBean>> result = new HashMap<String, List<IssueRelatedEntityBean>>();
            Map<String, String> mapFields = new HashMap<String, String>();

            JSONArray fields = zIssueDescribe.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject fieldObj = fields.getJSONObject(i);
                if(fieldObj.getString("type").equals("reference") && fieldObj.optJSONArray("referenceTo") != null && fieldObj.optJSONArray("referenceTo").length() > 0 && fieldObj.getBoolean("custom")
                        && !fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("zsfjira__ZIssue__c")
                        && !fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("ZIssue__c")){
                    // For example, a custom field Case__c referencing Case gives the entry Case →
                    // Case__c; a second field pointing to the same type replaces the first.
                    mapFields.put(fieldObj.optJSONArray("referenceTo").getString(0), fieldObj.getString("name"));
                }
            }

            Set<String> queryFields = new HashSet<String>();
            queryFields.addAll(mapFields.values());
            queryFields.add("zsfjira__IssueCreated__c");
            queryFields.add("zsfjira__ObjectCreatedFromJira__c");
            queryFields.add("zsfjira__ObjectLinkedFromJira__c");


            // issueId is a number, so it goes into the query without quotes.
            String soql = "SELECT " + StringUtils.join(queryFields, ',')+ " FROM " + zissueSF +
                " WHERE zsfjira__IssueId__c = " + issueId;

            boolean done = true;
            String nextRecordsUrl = null;
            JSONObject records = null;
            do{
                if(nextRecordsUrl == null){
                    records = executeSOQLQuery(soql);
                }else{
                    records = executeSOQLQueryByURL(nextRecordsUrl);
                }

                JSONArray relations = records.optJSONArray("records");

                if (relations != null) {
                    for (int i = 0; i < relations.length(); i++) {
                        JSONObject relation = relations.getJSONObject(i);

                        // If a row fills more than one reference, HashMap order decides which type
                        // it is assigned to, and the break keeps one bean per row.
                        for (String concept : mapFields.keySet()) {
                            String zIssueSfField = mapFields.get(concept);
                            if (!relation.isNull(zIssueSfField)) {

                                if(!result.containsKey(concept)){
                                    result.put(concept, new LinkedList<IssueRelatedEntityBean>());
                                }

                                IssueRelatedEntityBean entity = new IssueRelatedEntityBean();
                                entity.setConcept(concept);
                                entity.setId(relation.getString(zIssueSfField));
                                entity.setIssueCreated(relation.getBoolean("zsfjira__IssueCreated__c"));
                                entity.setObjectCreatedFromJira(relation.getBoolean("zsfjira__ObjectCreatedFromJira__c"));
                                entity.setObjectLinkedFromJira(relation.getBoolean("zsfjira__ObjectLinkedFromJira__c"));

                                result.get(concept).add(entity);

                                break;
                            }
                        }

                    }
                }

                done = records.getBoolean("done");
                // optString gives "" rather than null when there is no next page, but the loop
                // ends on done before that value would be used.
                nextRecordsUrl = records.optString("nextRecordsUrl");
            }while (!done);

            return result;
        }else{
            throw new Exception("Could not retrieve describe for ZIssue_SF");
        }
    }

    /**
     * Builds a string of the given length from a 64-symbol alphabet of -, _, digits and letters,
     * with one random pick per character.
     */
    private String randomBoundary(int lenght, Random random) {
        final byte[] alphabet = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .getBytes(StandardCharsets.US_ASCII);
        if (lenght < 1 && lenght > 70) {
            throw new IllegalArgumentException("length can't be greater than 70 or less than 1");
        }
        final byte[] bytes = new byte[lenght];
        for (int i = 0; i < lenght; i++) {
            bytes[i] = alphabet[random.nextInt(alphabet.length)];
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }
    /**
     * Default boundary of 18 characters, drawn with the calling thread's own random generator.
     */
    private String randomBoundary() {
        return randomBoundary(18, ThreadLocalRandom.current());
    }


    /**
     * Synchronized so that concurrent first requests build only one client; every later call finds
     * the field set and returns.
     */
    private synchronized void loadHttpClient() throws NoSuchAlgorithmException {
        if (this.httpClient == null) {
            this.httpClient = createClient();
        }
    }


    /**
     * Forces client creation first, because the timeout config is built only there. The result can
     * still be null when no timeout could be read.
     */
    @Override
    public RequestConfig getRequestConfig() throws NoSuchAlgorithmException {
        loadHttpClient();
        return this.config;
    }

    /**
     * Only changes the cached field. Most request methods reload the URL from ZAppProperties
     * before use, so this does not redirect them.
     */
    @Override
    public void setInstanceUrl(String instanceUrl){
        this.instanceUrl = instanceUrl;
    }
    
    
    /**
     * Returns the token last read by sendRequestInternal or set by validateOauth, which can lag
     * behind the value in ZAppProperties.
     */
    public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Result holder for notification and attachment calls. The no-argument and stream constructors
	 * set success to true, and the error constructor sets it to false. comesFromSalesforce is true
	 * when the failure came from a Salesforce reply or from the Salesforce exchange, and false for
	 * other local exceptions; httpResponse holds the status line text.
	 */
	public class SalesforceResponse {
        public String httpResponse;
        public String error;
        public boolean comesFromSalesforce;
        public boolean success;
        /**
         * Set only by the stream constructor. It holds the open response body for the caller to
         * read and close.
         */
        public InputStream inputStream;

        public SalesforceResponse() {
            this.success = true;
        }

        public SalesforceResponse(InputStream inputStream) {
            this.inputStream = inputStream;
            this.success = true;
        }

        public SalesforceResponse(String httpResponse, String error, boolean comesFromSalesforce) {
            this.httpResponse = httpResponse;
            this.error = error;
            this.comesFromSalesforce = comesFromSalesforce;
            this.success = false;
        }
    }
}
