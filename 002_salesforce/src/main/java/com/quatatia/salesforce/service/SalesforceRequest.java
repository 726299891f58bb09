/*
 * Sends one prepared HTTP request to Salesforce and turns the reply into JSON or a stream,
 * refreshing the OAuth access token and retrying once when the reply is 401 or 403. execute and
 * executeAsStream go through sendRequest, which adds auth headers in sendRequestInternal and, on
 * 401 or 403, calls refreshAccessToken. That method builds a second SalesforceRequest around a
 * token POST and runs it with executeOnce, so the token call is never retried itself. The new
 * tokens and instance URL are kept in this object's fields and stored through the credentials
 * service. The four setters must be called before any execute method, because sending uses the
 * validator and HTTP client and refreshing uses the credentials service.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.json.JSONTokener;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Each instance wraps the single HttpRequestBase given at construction, and its token fields start
 * from the caller's values but can be replaced during a send.
 */
public class SalesforceRequest {

	private final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Sent on every authorized request, but only when connectionId is not blank.
	 */
	public static final String Z_CONNECTION_ID_HEADER = "Z-Connection-Id";
	
	public static final String LOGIN_SALESFORCE_URL = "https://login.salesforce.com";

	public static final String TEST_SALESFORCE_URL = "https://test.salesforce.com";

	public static final String TOKEN_PATH_URL = "/services/oauth2/token";

	private final String LOGIN_TOKEN_URL = LOGIN_SALESFORCE_URL + TOKEN_PATH_URL;
	private final String TEST_TOKEN_URL = TEST_SALESFORCE_URL + TOKEN_PATH_URL;

	// Salesforce endpoints for revoking tokens
	private static final String REVOKE_PATH_URL = "/services/oauth2/revoke";
	public static final String REVOKE_TOKEN_URL = LOGIN_SALESFORCE_URL + REVOKE_PATH_URL;
	public static final String REVOKE_TEST_TOKEN_URL = TEST_SALESFORCE_URL + REVOKE_PATH_URL;
	
	private final String SALESFORCE_INSTANCE_URL_PATTERN = "https://[-.A-Z0-9a-z+&@#/%=~_|]+.salesforce.com";
	
	/**
	 * Status ranges are read as [200,300) for success, [300,400) for redirects and 400 or more for
	 * errors.
	 */
	private final int STATUS_THRESHOLD_2XX = 200;
	private final int STATUS_THRESHOLD_3XX = 300;
	private final int STATUS_THRESHOLD_4XX = 400;
	
	private final String APPLICATION_JSON_MIMETYPE = "application/json";

	private ZHttpClient zHttpClient;
	private ZAppProperties zAppProperties;
	private ZSalesforceConnectionValidator zSalesforceConnectionValidator;
	private SalesforceCredentialsService salesforceCredentialsService;
	
	private final HttpRequestBase httpRequestBase;
	/**
	 * Chooses the test token URL over the login one, but only when no custom domain is configured.
	 */
	private Boolean isSandbox;
	private final SimpleDateFormat simpleDateFormat;
	
	private String instanceUrl;
	private String accessToken;
	private String refreshToken;	
	private String connectionId;
	private ZSfContext zSfContext;
	/**
	 * Set once a refresh reports a changed instance URL and never cleared, so every later retry by
	 * this object also rewrites its URI.
	 */
	private boolean updateSalesforceInstanceUrl;

	/**
	 * Message placed in every SfResponseErrorException thrown here; empty unless errorMessage() is
	 * called first.
	 */
	private String errorMessage = "";	
	
	public SalesforceRequest(ZSfContext zSfContext, Boolean isSandbox, String instanceUrl, String accessToken, String refreshToken, String connectionId, HttpRequestBase httpRequestBase) {
		this.zSfContext = zSfContext;
		this.isSandbox = isSandbox;
		this.instanceUrl = instanceUrl;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.connectionId = connectionId;
		this.httpRequestBase = httpRequestBase;
		this.simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	}
	
	/**
	 * Returns this so it can be chained before an execute call, as
	 * retrieveOAuthCredentialsFromRefreshToken does.
	 */
	protected SalesforceRequest errorMessage(String errorMessage){
		this.errorMessage = errorMessage;
		return this;
	}	
	
	public JSONObject execute() throws Exception {
		HttpResponse httpResponse = null;		
		try {
			httpResponse = sendRequest(this.httpRequestBase);
		} catch (SfResponseErrorException e) {
			// Passed through unchanged so it keeps its own message; only other failures are
			// wrapped with errorMessage.
			throw e;
		} catch (Exception e1) {
        	logger.debug(e1.getMessage(), e1);
			throw new SfResponseErrorException(this.errorMessage, e1);
		}

		String stringResponse = getResponseBody(httpResponse);
		
		if( stringResponse != null ){
			// A top-level JSON array is wrapped so callers always get a JSONObject, e.g. body
			// "[1,2]" returns {"records":[1,2]}.
			Object content = new JSONTokener(stringResponse).nextValue();
			if(content instanceof JSONArray){
				return new JSONObject().put("records", content);
			}
			return new JSONObject(stringResponse);
		}
		// Reached for 204, a blank 2xx body, a 3xx reply, or a missing response or status line.
		return null;
	}

	/**
	 * Uses the same retry-on-401/403 path as execute but hands back the raw body stream on 2xx;
	 * the connection is not released here, so the caller has to close the stream to free it.
	 */
	public InputStream executeAsStream( ) throws SfResponseErrorException {
		HttpResponse httpResponse = null;

		try {
			httpResponse = sendRequest(this.httpRequestBase);
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			throw new SfResponseErrorException(this.errorMessage, e1);
		}
 
		return getResponseContent(httpResponse);
	}
	
	/**
	 * Sends without auth headers and without the refresh retry, and does not wrap a top-level
	 * array, so a JSON array body makes the JSONObject constructor throw.
	 */
	public JSONObject executeOnce() throws Exception {
		HttpResponse httpResponse = null;		
		try {
			httpResponse = sendRequestOnce(this.httpRequestBase);
		} catch (Exception e1) {
        	logger.debug(e1.getMessage(), e1);
			throw new SfResponseErrorException(this.errorMessage, e1);
		}

		String stringResponse = getResponseBody(httpResponse);
		
		if( stringResponse != null ){
			return new JSONObject(stringResponse);
		}
		return null;
	}

	private InputStream getResponseContent(HttpResponse httpResponse) throws SfResponseErrorException {
		String stringResponse = null;
		int statusCode = -1;
		
		try{
			if( httpResponse != null){
				if (httpResponse.getStatusLine() != null) {
					statusCode = httpResponse.getStatusLine().getStatusCode();
					
					if (statusCode == 204) { // No Content
						return null;
					}
					// Computed before the 2xx return but used only in the trace log.
					String responseContentType = String.valueOf(ContentType.get(httpResponse.getEntity()));
					
					if (statusCode >= STATUS_THRESHOLD_2XX && statusCode < STATUS_THRESHOLD_3XX) {
						// Returned unread, so the entity and its connection stay open for the
						// caller.
						return httpResponse.getEntity().getContent();
					}					
				
					// Any non-2xx body is read fully so it can go into the trace log and into the
					// error exception.
					stringResponse = EntityUtils.toString(httpResponse.getEntity());
					if( logger.isTraceEnabled()){
						logger.trace("Response Status: " + statusCode + ", Content-Type: " + responseContentType + ", Body: " + stringResponse);					
					}
					if (statusCode >= STATUS_THRESHOLD_3XX && statusCode < STATUS_THRESHOLD_4XX) {
						logger.warn("Got Response Status 3xx. Ignoring response body.");
						return null;
					}
				}
			}
		} catch (Exception e1) {
			logger.debug(e1.getMessage(), e1);
			throw new SfResponseErrorException(this.errorMessage, e1);
		}
		
		
		// A status of -1, left when the response or status line was null, falls through to the
		// null return instead of throwing.
		if (statusCode >= STATUS_THRESHOLD_4XX) {
			throw new SfResponseErrorException(httpResponse, stringResponse, this.errorMessage);
		}
		
		return null;
	}	
	
	/**
	 * Reads the whole body as a string and, in the finally block, always consumes the entity and
	 * releases the connection, whether it returns or throws.
	 */
	private String getResponseBody(HttpResponse httpResponse) throws SfResponseErrorException {
		String stringResponse = null;
		int statusCode = -1;
		try{
			try{
				if( httpResponse != null){
					if (httpResponse.getStatusLine() != null) {
						statusCode = httpResponse.getStatusLine().getStatusCode();
						if (statusCode == 204) { // No Content
							return null;
						}

						stringResponse = EntityUtils.toString(httpResponse.getEntity());
						
						// A 200 with a blank body returns before the content-type check, while
						// another 2xx with a blank body and no JSON content type still throws
						// below.
						if (statusCode == 200 && StringUtils.isBlank(stringResponse)) {
							return null;
						}
						String responseContentType = null;
						try {
							// ContentType.get can return null, and the resulting exception is
							// caught here, leaving responseContentType null so the next check
							// throws.
							responseContentType = ContentType.get(httpResponse.getEntity()).toString();
						} catch (Exception e){
							logger.debug("Failed to get content-type value from response", e);
						}
						// Any reply whose type does not start with application/json throws with
						// its raw body, whatever its status; "application/json; charset=UTF-8"
						// passes because the check is a lowercase prefix match.
						if(	StringUtils.isBlank(responseContentType) || 
							!responseContentType.toLowerCase().startsWith(APPLICATION_JSON_MIMETYPE)){
							throw new SfResponseErrorException(httpResponse, stringResponse, this.errorMessage);
						}
						if( logger.isTraceEnabled()){
							logger.trace("Response Status: " + statusCode + ", Content-Type: " + responseContentType + ", Body: " + stringResponse);					
						}
						if(logger.isDebugEnabled()){
							logger.debug("Response Status: " + statusCode + ", Content-Type: " + responseContentType);
						}
						
						if (statusCode >= STATUS_THRESHOLD_2XX && statusCode < STATUS_THRESHOLD_3XX) {
							if (StringUtils.isBlank(stringResponse)) {
								return null; // 2xx status with empty response body
							} else {
								return stringResponse;
							}
						}					
					
						if (statusCode >= STATUS_THRESHOLD_3XX && statusCode < STATUS_THRESHOLD_4XX) {
							logger.warn("Got Response Status 3xx. Ignoring response body.");
							return null;
						}
					}
				}
			} catch (SfResponseErrorException e) {
				// Rethrown as-is so the outer catch does not wrap the response-based error a
				// second time.
				throw e;
			} catch (Exception e1) {
	        	logger.debug(e1.getMessage(), e1);
				throw new SfResponseErrorException(this.errorMessage, e1);
			}
			
			if (statusCode >= STATUS_THRESHOLD_4XX) {
				throw new SfResponseErrorException(httpResponse, stringResponse, this.errorMessage);
			}
			
			return null;
		} finally {
			if(httpResponse != null){
				EntityUtils.consumeQuietly(httpResponse.getEntity());
			}
			httpRequestBase.releaseConnection();
			if( logger.isTraceEnabled()){
				logger.debug("HttpClient Connection released");
			}
		}
	}
	
	public HttpResponse sendRequest(HttpRequestBase request) throws Exception {
		HttpResponse response = sendRequestInternal(request);
		
		if(logger.isDebugEnabled()){
			logger.debug("Got response for: " + request.getRequestLine() + " with status: " + response.getStatusLine());
		}
		
		int status = response.getStatusLine().getStatusCode();
		// Only 401 and 403 trigger a refresh; any other status of 300 or more is just logged and
		// returned for the caller's parser to judge.
		if (status >= STATUS_THRESHOLD_3XX) {
			if (status == 401 || status == 403) {
				// Resets the request so the same object can be sent a second time.
				request.reset();
				logger.warn("Error sending request. Response Status: " + response.getStatusLine());
				refreshAccessToken();
				
				if(updateSalesforceInstanceUrl) {
					//update Instance URL
					String newURL = request.getURI().toString().replaceFirst(SALESFORCE_INSTANCE_URL_PATTERN, instanceUrl);
					request.setURI(new URI(newURL));				
				}
				
				logger.debug("Sending request again: " + request.getRequestLine());
				// The retry's response is returned whatever its status; there is no further retry.
				response = sendRequestInternal(request);
				if(logger.isDebugEnabled()){
					logger.debug("Got retry response for: " + request.getRequestLine() + " with Status: " + response.getStatusLine());
				}
			} else {
				logger.error("Error sending request. Response Status: " + response.getStatusLine());
			}
		}

		return response;
	}

	/**
	 * Skips the Authorization, Accept, Content-Type and connection id headers, so a form-encoded
	 * token POST keeps the content type set by its entity.
	 */
	public HttpResponse sendRequestOnce(HttpRequestBase request) throws Exception {
		HttpResponse response = sendRequestInternal(false, request);
		
		if(logger.isDebugEnabled()){
			logger.debug("Got Response for: " + request.getRequestLine() + " With Status: " + response.getStatusLine());
		}

		return response;
	}

	private void refreshAccessToken() throws Exception {
		
		JSONObject response = retrieveOAuthCredentialsFromRefreshToken();
		try {
			// getString throws when the key is absent, and that is wrapped below as a refresh
			// failure.
			String instanceUrlCache = response.getString("instance_url");
			// Replaced only when an earlier instance URL exists and differs, so a blank starting
			// URL is never overwritten.
			if(!StringUtils.isBlank(this.instanceUrl) && !this.instanceUrl.equals(instanceUrlCache)) {
				//update instance Url when split maintenance is applied by Salesforce
				logger.warn("Instance URL has changed. Maybe a split maintenance was applied by Salesforce");
				logger.info("Updating Instance URL from '" + instanceUrl + "' to '" + instanceUrlCache + "'");				
				this.instanceUrl = instanceUrlCache;
				updateSalesforceInstanceUrl = true;
				// instanceUrl already holds the new value here, so the new URL is what gets
				// stored.
				this.salesforceCredentialsService.updateInstanceUrl(this.zSfContext, instanceUrl);
			}
			
			this.accessToken = response.getString("access_token");

			this.salesforceCredentialsService.updateAccessToken(this.zSfContext, this.accessToken);			
			logger.info("New Salesforce Access Token successful refreshed.");
		} catch (Exception e) {
			throw new Exception("Cannot refresh Salesforce Access Token.", e);
		}

		try {
			// The token reply may omit refresh_token; the current one is then kept and nothing is
			// stored.
			if(response.has("refresh_token")){
				this.refreshToken = response.getString("refresh_token");
				
				long refreshTokenUpdatedAt = System.currentTimeMillis();
				logger.info("Found Refresh token at " + simpleDateFormat.format(new Date(refreshTokenUpdatedAt)) + " (" + refreshTokenUpdatedAt + ")");
				
				this.salesforceCredentialsService.updateRefreshTokenAndUpdatedAt(this.zSfContext, this.refreshToken, refreshTokenUpdatedAt);				
				logger.info("New Salesforce Refresh Token successful refreshed.");
			}
		} catch (Exception e){
			logger.warn("Cannot store Salesforce Refresh Token and refreshTokenUpdatedAt in database.", e);
			throw new Exception("Cannot store Salesforce Refresh Token.", e);
		}
	}

	private JSONObject retrieveOAuthCredentialsFromRefreshToken() throws Exception {
		String url = null;

		String customDomain = this.salesforceCredentialsService.getCustomDomain(this.zSfContext);

		if (StringUtils.isBlank(customDomain)) {
			url = LOGIN_TOKEN_URL;
			if (this.isSandbox == true) {
				url = TEST_TOKEN_URL;
			}
		} else {
			url = customDomain + TOKEN_PATH_URL;
		}
		HttpPost httpPost = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<>();

		Pair<String, String> credentials = this.salesforceCredentialsService.getOAuthCredentials(this.zSfContext);
		String key = credentials.getLeft();
		String secret = credentials.getRight();

		nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
		nameValuePairs.add(new BasicNameValuePair("client_id", key));
		nameValuePairs.add(new BasicNameValuePair("client_secret", secret));
		nameValuePairs.add(new BasicNameValuePair("refresh_token", this.refreshToken));

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		if(logger.isDebugEnabled()){
			logger.debug("Sending request.");
		}
		// The nested request shares this object's services and current tokens, and is run with
		// executeOnce so a 401 from the token endpoint cannot start another refresh.
		SalesforceRequest salesforceRequest = new SalesforceRequest(this.zSfContext, this.isSandbox, this.instanceUrl, this.accessToken, this.refreshToken, this.connectionId, httpPost);

		salesforceRequest.setzAppProperties(this.zAppProperties);
		salesforceRequest.setSalesforceCredentialsService(this.salesforceCredentialsService);
		salesforceRequest.setzHttpClient(this.zHttpClient);
		salesforceRequest.setzSalesforceConnectionValidator(zSalesforceConnectionValidator);
		
		return salesforceRequest.errorMessage("Cannot retrieve Salesforce Access Token").executeOnce();
	}

	private HttpResponse sendRequestInternal(HttpRequestBase request) throws Exception {
		return sendRequestInternal(true, request);
	}

	private HttpResponse sendRequestInternal(boolean includeHeaders, HttpRequestBase httpRequestBase) throws Exception {

		// Runs before every send, including the retry after a refresh and the token POST.
		this.zSalesforceConnectionValidator.validate();

		if (includeHeaders) {
			// A blank token is only logged; the request still goes out, and a 401 or 403 reply
			// then sends sendRequest into the refresh path.
			if (StringUtils.isBlank(this.accessToken)) {
				logger.error("Salesforce OAuth requires configuration in Admin Section -> Salesforce Configuration.");
			}
			httpRequestBase.setHeader("Authorization", "OAuth " + this.accessToken);

			// set default headers
			httpRequestBase.setHeader("Accept", "application/json");
			// setHeader replaces any Accept or Content-Type the caller set, so authorized requests
			// always declare JSON.
			httpRequestBase.setHeader("Content-Type", "application/json");

			// set connection id header
			if (StringUtils.isNotBlank(this.connectionId)) {
				httpRequestBase.setHeader(Z_CONNECTION_ID_HEADER, this.connectionId);
			}
		}
		return this.zHttpClient.execute(httpRequestBase);
	}

	public void setzHttpClient(ZHttpClient zHttpClient) {
		this.zHttpClient = zHttpClient;
	}

	public void setSalesforceCredentialsService(SalesforceCredentialsService salesforceCredentialsService) {
		this.salesforceCredentialsService = salesforceCredentialsService;
	}

	public void setzAppProperties(ZAppProperties zAppProperties) {
		this.zAppProperties = zAppProperties;
	}

	public void setzSalesforceConnectionValidator(ZSalesforceConnectionValidator zSalesforceConnectionValidator) {
		this.zSalesforceConnectionValidator = zSalesforceConnectionValidator;
	}
}
