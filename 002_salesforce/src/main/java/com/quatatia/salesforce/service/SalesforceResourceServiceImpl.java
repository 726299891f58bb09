/*
 * Sends requests to a Salesforce org's standard REST API and to the package's Apex REST endpoints,
 * returning parsed JSON or a raw stream. Each public method builds a URL from the instance URL
 * that SalesforceCredentialsService resolves for the ZSfContext, plus REST_PATH or the apexrest
 * package path. It adds a query or JSON body, then wraps the request in a SalesforceRequest with
 * stored credentials and the shared collaborators. File upload uses a SalesforceCompositeRequest
 * instead. SOQL reads go through getRecordsBySOQL, which needs its query already URL-encoded. When
 * a connection id is set, the linked-issue queries switch to another issue id field and filter by
 * that connection.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.exception.SalesforceResourceServiceException;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.service.results.SalesforceCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.internal.StringUtil;

/**
 * Holds only the final collaborators from the constructor; each public method builds a new request
 * object, so no per-call state lives on the instance.
 */
public class SalesforceResourceServiceImpl implements SalesforceResourceService {
    /**
     * API version segment inside REST_PATH; changing it moves every standard REST URL, including
     * the composite sub-request endpoints built in addSalesforceFile.
     */
    private static final String SALESFORCE_REST_VERSION = "v56.0";
    /**
     * Salesforce error code that searchLinkedObjects turns into the permission hint below, but
     * only when it arrives with HTTP status 400.
     */
    private static final String INVALID_TYPE = "INVALID_TYPE";
    /**
     * Appended after the action message and error code when searchLinkedObjects translates an
     * INVALID_TYPE failure, so the thrown message ends with this guidance.
     */
    private static final String INTEGRATION_USER_PERMISSIONS_ERROR_MESSAGE = "Please make sure the 'quataTiaConnect Integration User' "
                                                                             + "permission set is assigned to the Salesforce account "
                                                                             + "designated as the Integration User "
                                                                             + "(Salesforce account used to log into Salesforce from Jira).";

    /**
     * Resolves to "/services/data/" followed by the version. buildSalesforceRestUrl prepends it by
     * default, and addSalesforceFile uses it for its composite sub-request endpoints.
     */
    public static final String REST_PATH = "/services/data/" + SALESFORCE_REST_VERSION;
    /**
     * Serves as the namespace in the apexrest path and as the prefix of custom object and field
     * names. Several queries below also spell out the literal "zsfjira" directly, so changing this
     * constant alone does not rename every occurrence.
     */
    public static final String PACKAGE_PREFIX = "zsfjira";
    /**
     * Base path for the package endpoints such as /ZRestInfo, /ZRestIssueUpdater and
     * /internal/link. It is prepended by both buildzAgileRestUrl overloads.
     */
    private static final String QUATATIA_REST_PATH = "/services/apexrest/" + PACKAGE_PREFIX;

    /**
     * Supplies the optional OAuth code verifier and the connection id used by searchLinkedObjects,
     * and is handed to every SalesforceRequest.
     */
    private final ZAppProperties zAppProperties;
    /**
     * Never called directly here; it is passed into every SalesforceRequest and
     * SalesforceCompositeRequest, which perform the actual HTTP exchange.
     */
    private final ZHttpClient zHttpClient;
    private final ZSalesforceConnectionValidator zSalesforceConnectionValidator;
    /**
     * Resolves the instance URL, credentials and connection id for a ZSfContext. It is consulted
     * on every URL build and every request build, so one call may query it more than once.
     */
    private final SalesforceCredentialsService salesforceCredentialsService;
    /**
     * Reads the full byte content of Jira attachments before they are Base64-encoded for upload.
     */
    private final AttachmentManager attachmentManager;

    /**
     * All dependencies arrive through this constructor and none is checked for null. A missing one
     * only fails later, when a method first uses it.
     */
    public SalesforceResourceServiceImpl(AttachmentManager attachmentManager, ZAppProperties zAppProperties,
                                         ZHttpClient zHttpClient, ZSalesforceConnectionValidator zSalesforceConnectionValidator,
                                         SalesforceCredentialsService salesforceCredentialsService) {
        this.attachmentManager = attachmentManager;
        this.zHttpClient = zHttpClient;
        this.zAppProperties = zAppProperties;
        this.zSalesforceConnectionValidator = zSalesforceConnectionValidator;
        this.salesforceCredentialsService = salesforceCredentialsService;
    }

    /**
     * Calls idUrl exactly as given, an absolute URL that is not joined to the instance URL, using
     * the stored credentials for the context.
     */
    @Override
    public JSONObject getSfUserIdentity(ZSfContext zSfContext, String idUrl) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(idUrl));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve Salesforce Integration User Info")
                .execute();
    }

    /**
     * Uses the caller's explicit sandbox flag, instance URL and tokens instead of stored
     * credentials, so a null context works. The connection id passed on is null.
     */
    @Override
    public JSONObject getSfUserIdentity(Boolean isSandbox, String instanceUrl, String accessToken, String refreshToken, String idUrl) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(idUrl));

        return buildSalesforceRequestService(null, isSandbox, instanceUrl, accessToken, refreshToken, null, httpGet)
                .errorMessage("Cannot retrieve Salesforce Integration User Info")
                .execute();
    }

    /**
     * GETs /ZRestInfo under the package Apex REST path. The instance URL and credentials both come
     * from the context.
     */
    @Override
    public JSONObject getSfPackageInfo(ZSfContext zSfContext) throws Exception {
        String pathUrl = "/ZRestInfo";
        HttpGet httpGet = new HttpGet(URI.create(buildzAgileRestUrl(zSfContext, pathUrl)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Could not retrieve Package Info")
                .execute();
    }

    /**
     * Uses the String overload of buildzAgileRestUrl, so the given instanceUrl is used directly
     * and the credentials service is never consulted.
     */
    @Override
    public JSONObject getSfPackageInfo(Boolean isSandbox, String instanceUrl, String accessToken, String refreshToken) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildzAgileRestUrl(instanceUrl, "/ZRestInfo")));
        return buildSalesforceRequestService(null, isSandbox, instanceUrl, accessToken, refreshToken, null, httpGet)
                .errorMessage("Cannot retrieve Salesforce Package Info")
                .execute();
    }

    /**
     * Posts the notifications JSON as UTF-8 to /ZRestIssueUpdater. The SForce-Auto-Assign FALSE
     * header tells Salesforce not to run assignment rules for records touched by this call.
     */
    @Override
    public JSONObject sendIssueEventsNotification(ZSfContext zSfContext, JSONObject notifications) throws Exception {
        HttpPost httpPost = new HttpPost(URI.create(buildzAgileRestUrl(zSfContext, "/ZRestIssueUpdater")));
        httpPost.setEntity(new StringEntity(notifications.toString(), "UTF-8"));
        httpPost.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Could not send Issue events")
                .execute();
    }

    /**
     * Passes entityId to the package endpoint as the salesforceId query parameter, inserted as
     * given.
     */
    @Override
    public JSONObject getSalesforceAttachmentByEntityId(ZSfContext zSfContext, String entityId) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildzAgileRestUrl(zSfContext, String.format("/ZRestAttachments?salesforceId=%s", entityId))));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(String.format("Could not retrieve Attachments for Entity Id: %s", entityId))
                .execute();
    }

    @Override
    public JSONObject getEmailsByCaseId(ZSfContext zSfContext, String caseId, int limit, int offset) throws Exception {
        // Spaces are written as + because the string goes straight into the query URL. The two
        // subqueries pull the classic attachments and the linked ContentDocument file details for
        // each EmailMessage, newest first.
        String soql = "SELECT+BccAddress,CcAddress,CreatedDate,FromAddress,HasAttachment,Id,ParentId,Status,Subject,TextBody,HtmlBody,ToAddress," +
                "(SELECT+BodyLength,ContentType,Id,Name+FROM+Attachments)," +
                "(SELECT+ContentDocumentId,ContentDocument.LatestPublishedVersion.PathOnClient,ContentDocument.LatestPublishedVersion.ContentSize," +
                "ContentDocument.LatestPublishedVersion.FileType,ContentDocument.LatestPublishedVersionId+FROM+ContentDocumentLinks)" +
                "+FROM+EmailMessage+WHERE+ParentId='%s'+ORDER+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";

        // The query requests limit + 1 rows, one past the page size: limit 10 and offset 20 become
        // LIMIT+11+OFFSET+20. The error message still reports limit. caseId is escaped and
        // URL-encoded, and a null caseId becomes the text "null".
        return getRecordsBySOQL(
                zSfContext,
                String.format(soql, encodeSoqlLiteral(caseId), limit + 1, offset),
                String.format("Failed to retrieve the %s following emails for Case '%s'", limit, caseId)
        );
    }

    @Override
    public JSONObject getFeedsByEntityId(ZSfContext zSfContext, String conceptId, int pageSize, String token) throws Exception {
        // With a null token no page parameter is added. conceptId and token are inserted as given,
        // so they must already be URL-safe, or URI.create throws.
        String resource = String.format("/chatter/feeds/record/%s/feed-elements?pageSize=%s", conceptId, pageSize) + (token != null ? "&page=" + token : "");
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, resource)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(String.format("Could not retrieve Case Feeds for Entity Id: %s", conceptId))
                .execute();
    }

    /**
     * A null isPublished selects all comments. Otherwise the Boolean is formatted as true or false
     * into an extra isPublished filter. Both variants fetch limit + 1 rows, newest first.
     */
    @Override
    public JSONObject getCommentsByCaseId(ZSfContext zSfContext, String id, int limit, int offset, Boolean isPublished) throws Exception {
        String commentSoql = "SELECT+CommentBody,CreatedBy.Name,CreatedDate,LastModifiedBy.Name,LastModifiedDate,ParentId,isPublished+FROM+CaseComment+" +
                "WHERE+ParentId='%s'+ORDER+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";
        String commentSoqlWithStatus = "SELECT+CommentBody,CreatedBy.Name,CreatedDate,LastModifiedBy.Name,LastModifiedDate,ParentId,isPublished+FROM+CaseComment+" +
                "WHERE+ParentId='%s'+AND+isPublished=%s+ORDER+BY+CreatedDate+DESC+LIMIT+%s+OFFSET+%s";
        String encodedId = encodeSoqlLiteral(id);
        String soql = isPublished == null ?
                String.format(commentSoql, encodedId, limit + 1, offset) :
                String.format(commentSoqlWithStatus, encodedId, isPublished, limit + 1, offset);
        return getRecordsBySOQL(
                zSfContext,
                soql,
                String.format("Failed to retrieve the %s following comments for Case '%s'", limit, id)
        );
    }

    /**
     * The soql is forwarded untouched, so the caller must supply it already URL-encoded, with + or
     * %20 for spaces.
     */
    @Override
    public JSONObject getRelationshipObjectsDetails(ZSfContext zSfContext, String concept, String soql) throws Exception {
        return getRecordsBySOQL(zSfContext, soql, String.format("Failed to retrieve Object '%s' details", concept));
    }

    /**
     * Passing false skips the apexrest prefix, so blobPath must carry its full path after the
     * instance URL. The body is returned as a stream rather than parsed as JSON.
     */
    @Override
    public InputStream getSalesforceAttachment(ZSfContext zSfContext, String sfAttachmentId, String blobPath) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildzAgileRestUrl(zSfContext, blobPath, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(String.format("Failed to retrieve body for Attachment '%s' from Salesforce", sfAttachmentId))
                .executeAsStream();
    }

    /**
     * token always goes into the page parameter; a null token is formatted as the text "null".
     * feedId and token are inserted without encoding.
     */
    @Override
    public JSONObject getFeedComments(ZSfContext zSfContext, String feedId, String token) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext,
                String.format("/chatter/feed-elements/%s/capabilities/comments/items?page=%s", feedId, token)
        )));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(String.format("Could not retrieve comments for feed with Id=%s, token='%s'", feedId, token))
                .execute();
    }

    /**
     * Encodes the whole query with the one-argument URLEncoder.encode, which uses the platform
     * default charset and turns spaces into +.
     */
    @Override
    public JSONObject executeJqlAsSoql(ZSfContext zSfContext, String query) throws Exception {
        return getRecordsBySOQL(zSfContext, URLEncoder.encode(query), "Could not get results");
    }

    /**
     * false skips REST_PATH because nextUrl, as Salesforce returns it for further query pages,
     * already begins with the /services/data path.
     */
    @Override
    public JSONObject executeJqlAsSoqlByNextURL(ZSfContext zSfContext, String nextUrl) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, nextUrl, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Could not get results")
                .execute();
    }

    /**
     * Reads the package's concept and settings data from /ZRestSfSettings.
     */
    @Override
    public JSONObject getSalesforceConceptAndSettings(ZSfContext zSfContext) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildzAgileRestUrl(zSfContext, "/ZRestSfSettings")));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(String.format("Could not retrieve concepts and settings"))
                .execute();
    }

    /**
     * Exchanges an OAuth authorization code for tokens by posting a form to authenticationUrl plus
     * /services/oauth2/token. All credential arguments are null because no tokens exist yet for
     * this call to use.
     */
    @Override
    public JSONObject retrieveOAuthCredentials(String clientId, String clientSecret, String authenticationUrl, String code, String redirectUri) throws Exception {
        HttpPost httpPost = new HttpPost(authenticationUrl + "/services/oauth2/token");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
        nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
        nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
        // Add Code Verifier (if exist)
        if (StringUtils.isNotBlank(zAppProperties.getSalesforceCodeVerifier())){
            nameValuePairs.add(new BasicNameValuePair("code_verifier", zAppProperties.getSalesforceCodeVerifier()));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Uses executeOnce instead of execute, with no context, instance URL or tokens attached.
        return buildSalesforceRequestService(null, null, null, null, null, null, httpPost)
                .errorMessage("Cannot retrieve Salesforce Credentials")
                .executeOnce();
    }

    /**
     * Sends the refresh token as the token query parameter on revokeUrl, appended without
     * encoding, and uses executeOnce with no stored credentials.
     */
    @Override
    public JSONObject revokeOAuthCredentials(String revokeUrl, String refreshToken) throws Exception {
        HttpGet httpGet = new HttpGet(revokeUrl + "?token=" + refreshToken);
        httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");

        return buildSalesforceRequestService(null, null, null, null, null, null, httpGet)
                .errorMessage("Could not revoke Salesforce Credentials")
                .executeOnce();
    }

    /**
     * GETs /sobjects/{name}/describe; sfObjectName is inserted as given.
     */
    @Override
    public JSONObject getSfObjectDescribe(ZSfContext zSfContext, String sfObjectName) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, "/sobjects/"+ sfObjectName + "/describe")));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve describe from Salesforce Object with name=" + sfObjectName)
                .execute();
    }

    /**
     * Builds plain SOQL with real spaces and UTF-8 encodes it once. The first field drives both
     * the LIKE filter and the sort, so fields must be non-empty or fields.get(0) throws
     * IndexOutOfBoundsException.
     */
    @Override
    public JSONObject searchObjects(ZSfContext zSfContext, String query, String sfObject, List<String> fields, int limit) throws Exception {
        // Example: query Acme, sfObject Account, fields [Name, Phone], limit 5 gives SELECT
        // Id,Name,Phone FROM Account WHERE Name LIKE '%Acme%' ORDER BY Name ASC LIMIT 5. Only the
        // search text is escaped.
        String q = "SELECT Id," + StringUtils.join(fields, ",") + " FROM " + sfObject + " WHERE " + fields.get(0) + " LIKE '%" +
                escapeSoql(query) + "%' ORDER BY " + fields.get(0) + " ASC LIMIT " + limit;
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, "/query?q=" + URLEncoder.encode(q, "UTF-8"))));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve Salesforce Objects from Salesforce")
                .execute();
    }

    @Override
    public JSONObject searchLinkedObjects(ZSfContext zSfContext, String issueId, String query, String entityField, List<String> fields, int limit) throws Exception {
        // A blank query drops the LIKE filter entirely, leaving only the issue match and any
        // connection condition.
        String likeCondition = StringUtils.isBlank(query) ? "" : "AND " + fields.get(0) + " LIKE '%" + escapeSoql(query) + "%'";

        // The connection id here comes from zAppProperties, while the other linked-entity queries
        // ask the credentials service for the context's connection id.
        String connectionId = zAppProperties.getSalesforceConnectionId();
        if (!StringUtil.isBlank(connectionId))
        {
            // connection Id is set (not null and not blank), add this condition to the query
            likeCondition += "AND zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='" + connectionId + "' ";
        }

        // Set the right value for the ``issueIdField`` variable according to the ConnectionId existence
        String issueIdField = StringUtils.isBlank(connectionId) ? //StringUtils is able to handle null values (see its docs)
                "zsfjira__IssueId__c" : // Case ConnectionId is empty, then "zsfjira__IssueId__c" is used as the field
                "zsfjira__JiraIssueId__c"; // Case exists a connectionId, then "zsfjira__JiraIssueId__c" field is queried instead

        // issueIdField is concatenated in before formatting. The placeholders then fill in order:
        // entityField, the joined fields, entityField again for the not-null test, the unquoted
        // issueId, the extra conditions, the first field for sorting, and limit.
        String q = "SELECT %s,%s FROM zsfjira__ZIssue_SF__c WHERE %s!=null AND zsfjira__ZIssue__r." + issueIdField + "=%s %s ORDER BY %s ASC LIMIT %s";
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext,
                "/query?q=" + URLEncoder.encode(
                        String.format(q, entityField, StringUtils.join(fields, ","), entityField, issueId, likeCondition, fields.get(0), limit), "UTF-8"
                ))));

        // Only SfResponseErrorException is caught here; any other exception from the request
        // propagates unchanged.
        try {
            return buildSalesforceRequestService(zSfContext, httpGet)
                    .errorMessage("Cannot retrieve linked Salesforce Objects from Salesforce for Issue with id=" + issueId)
                    .execute();
        } catch (SfResponseErrorException exception) {
            // A 400 carrying INVALID_TYPE is rethrown as SalesforceResourceServiceException. Its
            // text is the action message, the error code in parentheses, and the permission hint.
            // Any other status or code rethrows the original exception.
            if (exception.getStatusCode() == 400 && exception.getSfErrorCode().equals(INVALID_TYPE)) { // A 400 with INVALID_TYPE is reported as missing Integration User permissions
                String message = exception.getActionErrorMessage() + " (" + exception.getSfErrorCode() + "). " + INTEGRATION_USER_PERMISSIONS_ERROR_MESSAGE;
                throw new SalesforceResourceServiceException(message);
            } else {
                throw exception;
            }
        }
    }

    /**
     * Posts the JSON body to the package's /internal/sobjects/{sfObject} endpoint, passing the
     * issue key and global action as query parameters inserted without encoding.
     */
    @Override
    public JSONObject createObject(ZSfContext zSfContext, String issueKey, String sfObject, String sfGlobalAction, JSONObject body) throws Exception {
        HttpPost httpPost = new HttpPost(URI.create(
                buildzAgileRestUrl(zSfContext, "/internal/sobjects/" + sfObject + "?issueKey=" + issueKey + "&globalAction=" + sfGlobalAction)));
        httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Could not create Salesforce Object for Issue " + issueKey)
                .execute();
    }

    /**
     * Sends {issueId, entities} as UTF-8 JSON via PUT to /internal/link. unlinkObjects sends the
     * same body shape to /internal/unlink.
     */
    @Override
    public JSONObject linkObjects(ZSfContext zSfContext, long issueId, Set<String> entities) throws Exception {
        JSONObject body = new JSONObject();
        body.put("issueId", issueId);
        body.put("entities", entities);
        HttpPut httpPut = new HttpPut(URI.create(
                buildzAgileRestUrl(zSfContext, "/internal/link")));
        httpPut.setEntity(new StringEntity(body.toString(), "UTF-8"));

        return buildSalesforceRequestService(zSfContext, httpPut)
                .errorMessage("Cannot link Salesforce Objects to Salesforce for Issue with id=" + issueId)
                .execute();
    }

    /**
     * Mirrors linkObjects exactly except for the /internal/unlink endpoint and the error message.
     */
    @Override
    public JSONObject unlinkObjects(ZSfContext zSfContext, long issueId, Set<String> entities) throws Exception {
        JSONObject body = new JSONObject();
        body.put("issueId", issueId);
        body.put("entities", entities);
        HttpPut httpPut = new HttpPut(URI.create(
                buildzAgileRestUrl(zSfContext, "/internal/unlink")));
        httpPut.setEntity(new StringEntity(body.toString(), "UTF-8"));

        return buildSalesforceRequestService(zSfContext, httpPut)
                .errorMessage("Cannot unlink Salesforce Objects from Salesforce for Issue with id=" + issueId)
                .execute();
    }

    /**
     * Lists the org's quick actions. The String HttpGet constructor parses the URL just as
     * URI.create would.
     */
    @Override
    public JSONObject getGlobalActions(ZSfContext zSfContext) throws Exception {
        HttpGet httpGet = new HttpGet(buildSalesforceRestUrl(zSfContext, "/quickActions"));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve available global actions")
                .execute();
    }

    @Override
    public JSONObject getGlobalActionDescribe(ZSfContext zSfContext, String quickAction) throws Exception {
        // quickAction becomes a path segment as given, so it must be URL-safe.
        HttpGet httpGet = new HttpGet(buildSalesforceRestUrl(zSfContext, "/quickActions/" + quickAction));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve global action: " + quickAction)
                .execute();
    }

    @Override
    public JSONObject getGlobalActionDefaultValues(ZSfContext zSfContext, String quickAction) throws Exception {
        // Fetches the default field values of one quick action, appended after its name.
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, "/quickActions/" + quickAction + "/defaultValues")));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot retrieve default values for global action with name="+quickAction)
                .execute();
    }

    @Override
    public JSONObject getCaseIdFromCaseNumber(ZSfContext zSfContext, String caseNumber) throws Exception {
        // Exact match on CaseNumber. A number with no case simply yields a response with no
        // records.
        String caseIdSQL = "SELECT+Id+FROM+Case+WHERE+CaseNumber='%s'";

        return getRecordsBySOQL(
                zSfContext,
                String.format(caseIdSQL, encodeSoqlLiteral(caseNumber)),
                "Failed to retrieve Id for a case with CaseNumber=" + caseNumber
        );
    }

    @Override
    public JSONObject getCaseIdsFromCaseNumbers(ZSfContext zSfContext, Set<String> caseNumbers) throws Exception {
        // Each number is escaped and quoted, joined with commas, then the whole list is
        // URL-encoded once. For example, '00001001','00001002' becomes
        // %2700001001%27%2C%2700001002%27. An empty set yields an empty IN () list, and the order
        // follows the set's iteration.
        String joined = URLEncoder.encode(caseNumbers.stream()
                .map(caseNumber -> String.format("'%s'", escapeSoql(caseNumber)))
                .collect(Collectors.joining(",")), "UTF-8");

        // The template uses + for spaces because the inserted list is already encoded, so +,+
        // decodes to a spaced comma between the two selected fields.
        String caseIdSOQL = String.format(
                "SELECT+Id+,+CaseNumber+FROM+Case+WHERE+CaseNumber+IN+(%s)",
                joined
        );

        return getRecordsBySOQL(
                zSfContext,
                caseIdSOQL,
                "Failed to retrieve Ids for Case numbers=" + caseNumbers
        );
    }

    /**
     * Creates a TextPost FeedItem on parentId, with assignment rules suppressed by the
     * SForce-Auto-Assign header.
     */
    @Override
    public JSONObject postLinkToJiraFeed(ZSfContext zSfContext, String parentId, String postBody) throws Exception {
        JSONObject body = new JSONObject();
        body.put("ParentId", parentId);
        body.put("Body", postBody);
        body.put("Type", "TextPost");

        HttpPost httpPost = new HttpPost(URI.create(buildSalesforceRestUrl(zSfContext, "/sobjects/FeedItem")));
        httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
        httpPost.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Cannot post #linktocase to entity with id=" + parentId)
                .execute();
    }

    /**
     * Same as postLinkToJiraFeed but as a LinkPost carrying Title and LinkUrl. It reuses the same
     * error message.
     */
    @Override
    public JSONObject postIssueEventToFeed(ZSfContext zSfContext, String parentId, String postBody, String title, String linkUrl) throws Exception {
        JSONObject body = new JSONObject();
        body.put("ParentId", parentId);
        body.put("Body", postBody);
        body.put("Type", "LinkPost");
        body.put("Title", title);
        body.put("LinkUrl", linkUrl);

        HttpPost httpPost = new HttpPost(URI.create(buildSalesforceRestUrl(zSfContext, "/sobjects/FeedItem")));
        httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
        httpPost.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Cannot post #linktocase to entity with id=" + parentId)
                .execute();
    }

    /**
     * concept is inserted raw as the object name, and only entityId is escaped and encoded. The
     * Attachments subquery lists id, name and size.
     */
    @Override
    public JSONObject getSFAttachmentsList(ZSfContext zSfContext, String concept, String entityId) throws Exception {
        String q = "SELECT+Id,+(SELECT+Id,Name,BodyLength+FROM+Attachments)+FROM+" + concept
                + "+WHERE+Id='" + encodeSoqlLiteral(entityId) + "'";

        return getRecordsBySOQL(zSfContext, q, "Failed to retrieve attachments from Salesforce");
    }

    @Override
    public JSONObject getSalesforceFilesList(ZSfContext zSfContext, String entityId) throws Exception {
        // Lists Files through ContentDocumentLink rows whose LinkedEntityId is the record,
        // returning the document id, title, extension and size.
        String q = "SELECT+ContentDocument.Id,ContentDocument.Title,ContentDocument.FileExtension,ContentDocument.ContentSize+" +
                "FROM+ContentDocumentLink+WHERE+LinkedEntityId='" + encodeSoqlLiteral(entityId) + "'";

        return getRecordsBySOQL(zSfContext, q, "Could not retrieve Salesforce Files for Entity with Id: " + entityId);
    }

    @Override
    public JSONObject addSalesforceAttachment(ZSfContext zSfContext, Attachment attachment, String entityId, ApplicationUser user) throws Exception {
        // Yields the email in parentheses when the user has a non-empty one, else an empty string.
        // The description reads "Sent from JIRA KEY-1 by" the username, followed by that suffix.
        String userEmailAddress = user.getEmailAddress() != null && !user.getEmailAddress().isEmpty() ? String.format("(%s)", user.getEmailAddress()) : "";

        HttpPost httpPost = new HttpPost(URI.create(buildSalesforceRestUrl(zSfContext, "/sobjects/Attachment")));
        // Loads the whole file into memory. The Base64 string added below is about a third larger
        // again, so a 3 MB file becomes roughly a 4 MB JSON field.
        byte[] attachmentContent = attachmentManager.streamAttachmentContent(attachment, IOUtils::toByteArray);
        JSONObject jsonAttachment = new JSONObject();

        jsonAttachment.put("ParentId", entityId);
        jsonAttachment.put("Name", attachment.getFilename());
        jsonAttachment.put("ContentType", attachment.getMimetype());
        jsonAttachment.put("Body", Base64.encodeBase64String(attachmentContent));
        jsonAttachment.put("Description", String.format(
                "Sent from JIRA %s by %s %s", attachment.getIssue().getKey(), user.getUsername(), userEmailAddress
        ));

        httpPost.setEntity(new StringEntity(jsonAttachment.toString(), "UTF-8"));
        httpPost.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Cannot send attachment to salesforce")
                .execute();
    }

    /**
     * Uploads the attachment as a Salesforce File instead of a classic Attachment, through one
     * composite call.
     */
    @Override
    public JSONObject addSalesforceFile(ZSfContext zSfContext, Attachment attachment, String entityId) throws Exception {
        // allOrNone makes Salesforce roll back every sub-request if any one fails. The order is
        // fixed: the query reads @{NewContentVersion.id} from step one, and the link reads the
        // ContentDocumentId that step two returned. ShareType V is the viewer share.
        return buildSalesforceCompositeRequest(zSfContext)
                .allOrNone(true)
                .addCompositeRequestItem(new SalesforceCompositeRequest.CompositeRequestItem()
                        .method("POST")
                        .endPoint(REST_PATH + "/sobjects/ContentVersion")
                        .referenceId("NewContentVersion")
                        .errorMessage("Unable to upload content version")
                        .body(buildContentVersionBodyRequest(attachment))
                )
                .addCompositeRequestItem(new SalesforceCompositeRequest.CompositeRequestItem()
                        .method("GET")
                        .endPoint(REST_PATH + "/query/?q=SELECT+ContentDocumentId+FROM+ContentVersion+WHERE+Id='@{NewContentVersion.id}'")
                        .referenceId("NewContentDocument")
                        .errorMessage("Unable to get ContentDocumentId for ContentVersion")
                )
                .addCompositeRequestItem(new SalesforceCompositeRequest.CompositeRequestItem()
                        .method("POST")
                        .endPoint(REST_PATH + "/sobjects/ContentDocumentLink")
                        .referenceId("NewContentDocumentLink")
                        .errorMessage("Unable to link ContentDocument to Concept")
                        .body(new JSONObject()
                                .put("ContentDocumentId", "@{NewContentDocument.records[0].ContentDocumentId}")
                                .put("LinkedEntityId", entityId)
                                .put("ShareType", "V")
                        )
                )
                .errorMessage("Cannot add attachment as Salesforce File.")
                .execute();
    }

    @Override
    public JSONObject getUserByEmail(ZSfContext zSfContext, String email) throws Exception {
        // Matches users by exact Email after escaping and encoding. Several users with one address
        // all come back.
        String soql = "SELECT+Id+FROM+User+WHERE+Email='" + encodeSoqlLiteral(email) + "'";

        return getRecordsBySOQL(
                zSfContext,
                soql,
                String.format("Failed to retrieve User with email=%s", email)
        );
    }

    /**
     * Issues a DELETE to /ZRestIssueMassDelete with projectKey inserted unencoded as a query
     * parameter.
     */
    @Override
    public JSONObject deleteIssuesByProject(ZSfContext zSfContext, String projectKey) throws Exception {
        HttpDelete httpDelete = new HttpDelete(
                URI.create(buildzAgileRestUrl(zSfContext, String.format("/ZRestIssueMassDelete?projectKey=%s", projectKey)))
        );

        return buildSalesforceRequestService(zSfContext, httpDelete)
                .errorMessage("Cannot delete issues in Salesforce for Jira project " + projectKey)
                .execute();
    }

    @Override
    public JSONObject sendComment(ZSfContext zSfContext, JSONObject entriesBody) throws Exception{
        // PUTs the prepared comment entries to /ZRestJiraComments with assignment rules
        // suppressed.
        HttpPut httpPut = new HttpPut(URI.create(buildzAgileRestUrl(zSfContext, "/ZRestJiraComments")));
        httpPut.setEntity(new StringEntity(entriesBody.toString(), "UTF-8"));
        httpPut.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPut)
                .errorMessage("Failed to send comment to Salesforce.")
                .execute();
    }

    @Override
    public JSONObject getIssueRelatedEntities(ZSfContext zSfContext, Long issueId, Set<String> entitiesFields, String nextRecordsUrl) throws Exception {
        // A blank nextRecordsUrl starts a new query. Otherwise the Salesforce-provided next-page
        // path is followed as is.
        if(StringUtil.isBlank(nextRecordsUrl)) {
            // The HashSet removes duplicate field names, so column order in the SELECT is
            // unspecified. The three package flag fields are always included.
            Set<String> queryFields = new HashSet<String>();
            queryFields.addAll(entitiesFields);
            queryFields.add(PACKAGE_PREFIX + "__IssueCreated__c");
            queryFields.add(PACKAGE_PREFIX + "__ObjectCreatedFromJira__c");
            queryFields.add(PACKAGE_PREFIX + "__ObjectLinkedFromJira__c");

            // With a ConnectionId set, the issue is matched by ``zsfjira__JiraIssueId__c``;
            // otherwise by ``zsfjira__IssueId__c``.
            String zissueSF = PACKAGE_PREFIX + "__ZIssue_SF__c"; // The full table name include the package prefix

            // The WHERE clause stops mid-name at zsfjira; each branch below appends the rest of
            // the field name. With no connection and issueId 10001 it ends as
            // zsfjira__ZIssue__r.zsfjira__IssueId__c = 10001.
            String soql = "SELECT " + StringUtils.join(queryFields, ',') +
                          " FROM " + zissueSF +
                          " WHERE " + PACKAGE_PREFIX + "__ZIssue__r.zsfjira";

            // Unlike searchLinkedObjects, this asks the credentials service for the context's
            // connection id.
            String connectionId = salesforceCredentialsService.getConnectionId(zSfContext);
            if (StringUtils.isNotBlank(connectionId)) {
                // add connectionId condition as ``zsfjira__JiraIssueId__c`` is used in this case
                soql += "__JiraIssueId__c = " + issueId
                        + " AND zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='"
                        + connectionId + "' ";
            } else {
                // Exists no connectionId property value (non-multi legacy connector)
                soql += "__IssueId__c = " + issueId;
            }


            // The one-argument URLEncoder.encode prepares the plain-space SOQL for
            // getRecordsBySOQL, which appends it to the query URL unchanged.
            return getRecordsBySOQL(
                zSfContext,
                URLEncoder.encode(soql),
                "Failed to retrieve related entities for issue=" + issueId
            );
        }

        // Following a page skips REST_PATH because the next-records path already contains it.
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, nextRecordsUrl, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Failed to retrieve related entities for issue=" + issueId)
                .execute();
    }

    @Override
    public JSONObject getRelatedEntities(ZSfContext zSfContext, String entitiesField, List<String> entities, String nextRecordsUrl) throws Exception {
        // Starts a fresh query only when no next-page URL is given.
        if(StringUtil.isBlank(nextRecordsUrl)) {
            String connectionId = salesforceCredentialsService.getConnectionId(zSfContext);
            boolean isLegacy = StringUtils.isBlank(connectionId);
            // If ConnectionId is empty, "zsfjira__IssueId__c" is used as the field;
            // if a connectionId exists, "zsfjira__JiraIssueId__c" is queried instead
            String issueIdField = isLegacy ?
                                  "zsfjira__IssueId__c" : "zsfjira__JiraIssueId__c";

            // The set always carries the three package flags plus the issue id field for the
            // active connector and the related issue Name, deduplicated with no fixed column
            // order.
            Set<String> queryFields = new HashSet<String>();
            queryFields.add(entitiesField);
            queryFields.add(PACKAGE_PREFIX + "__IssueCreated__c");
            queryFields.add(PACKAGE_PREFIX + "__ObjectCreatedFromJira__c");
            queryFields.add(PACKAGE_PREFIX + "__ObjectLinkedFromJira__c");
            queryFields.add("zsfjira__ZIssue__r." + issueIdField); // the issue id field matching the connector used
            queryFields.add("zsfjira__ZIssue__r.Name");


            String zissueSF = PACKAGE_PREFIX + "__ZIssue_SF__c"; // The full table name include the package prefix
            // Only junction rows where the entity field is populated are returned.
            String soql = "SELECT " + StringUtils.join(queryFields, ',') +
                    " FROM " + zissueSF +
                    " WHERE " + entitiesField + "!=null ";

            // Add filter if exists a ConnectionId (not blank string)
            if (!isLegacy) {
                soql += " AND zsfjira__ZIssue__r." + issueIdField + // Adding filter by JiraIssueId
                        "!=null AND zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='" + // Adding filter by ConnectionId
                        connectionId + "' ";
            }
            // Entities are joined as given, so each must already be a valid SOQL literal, quoted
            // if it is an id. A null or empty list adds no IN filter.
            if (entities != null && !entities.isEmpty()) {
                soql += " AND " + entitiesField + " IN (" + String.join(",", entities) + ") ";
            }
            // Rows come back ordered by the issue id field, highest first, in both connector
            // modes.
            soql += " ORDER BY zsfjira__ZIssue__r." + issueIdField + " DESC";

            return getRecordsBySOQL(
                zSfContext,
                URLEncoder.encode(soql),
                "Failed to retrieve related entities"
            );
        }

        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, nextRecordsUrl, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Failed to retrieve related entities")
                .execute();
    }

    @Override
    public JSONObject getSalesforceEntitiesData(ZSfContext zSfContext, String sfObject, Set<String> fields, Set<String> entitiesIds, String nextRecordsUrl) throws Exception {
        // First page only. Fields and ids are joined raw, so the ids must already be quoted SOQL
        // literals, and an empty id set produces IN ().
        if(StringUtil.isBlank(nextRecordsUrl)) {
            String query = "SELECT %s FROM %s WHERE Id IN (%s)";

            return getRecordsBySOQL(
                    zSfContext,
                    URLEncoder.encode(String.format(query, StringUtils.join(fields, ","), sfObject, StringUtils.join(entitiesIds, ","))),
                    "Could not retrieve Salesforce entities data");
        }

        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, nextRecordsUrl, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Could not retrieve Salesforce entities data")
                .execute();
    }

    @Override
    public JSONObject countRelatedEntities(ZSfContext zSfContext, String entitiesField) throws Exception {
        // Uses the same connector choice as getRelatedEntities, so the count covers the same rows
        // apart from the entities filter.
        String connectionId = salesforceCredentialsService.getConnectionId(zSfContext);
        boolean isLegacy = StringUtils.isBlank(connectionId);
        // If ConnectionId is empty, "zsfjira__IssueId__c" is used as the field;
        // if a connectionId exists, "zsfjira__JiraIssueId__c" is queried instead
        String issueIdField = isLegacy ?
                              "zsfjira__IssueId__c" : "zsfjira__JiraIssueId__c";

        String zissueSF = PACKAGE_PREFIX + "__ZIssue_SF__c"; // The full table name include the package prefix
        // count() returns no records; Salesforce reports the number in the response's totalSize.
        String soql = "SELECT count() FROM " + zissueSF + " WHERE " + entitiesField + "!=null ";
        // Add filter if exists a ConnectionId (not blank string)
        if (!isLegacy) {
            soql += " AND zsfjira__ZIssue__r." + issueIdField + // Adding filter by JiraIssueId
                    "!=null AND zsfjira__ZIssue__r.zsfjira__ConnectionId__c ='" + // Adding filter by ConnectionId
                    connectionId + "' ";
        }

        return getRecordsBySOQL(
            zSfContext,
            URLEncoder.encode(soql),
            "Failed to retrieve related entities"
        );
    }

    /**
     * Builds the ContentVersion create body: PathOnClient keeps the full file name, while Title
     * drops the extension, so report.pdf gets the title report. The version is marked non-major.
     */
    private JSONObject buildContentVersionBodyRequest(Attachment attachment) throws JSONException, IOException {
        JSONObject body = new JSONObject();
        body.put("PathOnClient", attachment.getFilename());
        body.put("Title", FilenameUtils.getBaseName(attachment.getFilename()));
        body.put("IsMajorVersion", false);

        // Like addSalesforceAttachment, this reads the full file into memory before encoding it.
        byte[] attachmentContent = attachmentManager.streamAttachmentContent(attachment, IOUtils::toByteArray);

        body.put("VersionData", Base64.encodeBase64String(attachmentContent));

        return body;
    }

    /**
     * Overwrites the URI of the caller's HttpGet with instance URL plus blobPath. blobPath must
     * include the full REST path, since the prefix is skipped.
     */
    @Override
    public InputStream pullSalesforceFile(ZSfContext zSfContext, HttpGet httpGet, String blobPath) throws Exception {
        httpGet.setURI(URI.create(buildSalesforceRestUrl(zSfContext, blobPath, false)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage("Cannot pull attachment from Salesforce.")
                .executeAsStream();
    }

    @Override
    public JSONObject postOperationMessages(ZSfContext zSfContext, List<String> messages, String entityId, String sfUser) throws Exception{

        // entityId must be non-null, since startsWith is called on it. The messages are joined
        // with a comma and space, so [a, b] becomes "a, b".
        JSONObject body = new JSONObject();
        String messagesAsString = StringUtils.join(messages, ", ");

        // Every record is named after entityId. Ids beginning with 500 additionally fill
        // zsfjira__CaseId__c.
        if (entityId.startsWith("500")) {
            body.put("Name",entityId);
            body.put("zsfjira__CaseId__c", entityId);
        } else {
            body.put("Name", entityId);
        }

        body.put("zsfjira__Message__c", messagesAsString);
        // The operation value is fixed, so every record this method creates is tagged
        // SEND_SALESFORCE_ATTACHMENTS.
        body.put("zsfjira__Operation__c", "SEND_SALESFORCE_ATTACHMENTS");
        body.put("zsfjira__Operation_User__c", sfUser);

        // add connectionId
        String connectionId = salesforceCredentialsService.getConnectionId(zSfContext);
        // The connection field is set only for a non-blank id, so records from a connector without
        // one leave it empty.
        if (!StringUtils.isBlank(connectionId)){
            body.put("zsfjira__ConnectionId__c", connectionId);
        }


        // Creates one zsfjira__ZOperationMessages__c record per call, with assignment rules
        // suppressed.
        HttpPost httpPost = new HttpPost(URI.create(buildSalesforceRestUrl(zSfContext, "/sobjects/zsfjira__ZOperationMessages__c")));
        httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
        httpPost.setHeader("SForce-Auto-Assign", "FALSE");

        return buildSalesforceRequestService(zSfContext, httpPost)
                .errorMessage("Failed to post messages to entity="+entityId)
                .execute();
    }
    /**
     * The soql is appended unchanged after /query/?q= and parsed by URI.create. Callers must
     * pre-encode it, because a raw space makes URI.create throw IllegalArgumentException.
     */
    private JSONObject getRecordsBySOQL(ZSfContext zSfContext, String soql, String errorMessage) throws Exception {
        HttpGet httpGet = new HttpGet(URI.create(buildSalesforceRestUrl(zSfContext, "/query/?q=" + soql)));

        return buildSalesforceRequestService(zSfContext, httpGet)
                .errorMessage(errorMessage)
                .execute();
    }

    /**
     * Backslashes are doubled before quotes are escaped. Reversing the order would double the
     * backslash just added to each quote, so O'Brien correctly becomes O\'Brien. A null value
     * stays null.
     */
    private static String escapeSoql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Null input becomes the text "null" through String.valueOf, then is escaped and UTF-8
     * URL-encoded: O'Brien ends as O%5C%27Brien, ready to sit inside the quotes of a query.
     */
    private static String encodeSoqlLiteral(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(escapeSoql(String.valueOf(value)), "UTF-8");
    }

    /**
     * The default overload always adds REST_PATH; pass false through the three-argument form for
     * paths that already include it.
     */
    private String buildSalesforceRestUrl(ZSfContext zSfContext, String resource) throws Exception {
        return buildSalesforceRestUrl(zSfContext, resource, true);
    }

    /**
     * The default overload always adds the package apexrest path.
     */
    private String buildzAgileRestUrl(ZSfContext zSfContext, String resource) throws Exception {
        return buildzAgileRestUrl(zSfContext, resource, true);
    }

    /**
     * Asks the credentials service for the instance URL on every call, then adds the optional
     * prefix and the resource with no separator, so resource must begin with a slash.
     */
    private String buildSalesforceRestUrl(ZSfContext zSfContext, String resource, boolean includeSfRestPath) throws Exception {
        return salesforceCredentialsService.getInstanceUrl(zSfContext) + (includeSfRestPath ? REST_PATH : "") + resource;
    }

    /**
     * Works like buildSalesforceRestUrl, but the optional prefix is the package apexrest path.
     */
    private String buildzAgileRestUrl(ZSfContext zSfContext, String resource, boolean includeZRestPath) throws Exception {
        return salesforceCredentialsService.getInstanceUrl(zSfContext) + (includeZRestPath ? QUATATIA_REST_PATH : "") + resource;
    }

    /**
     * Takes the instance URL directly, for callers that have no ZSfContext.
     */
    private String buildzAgileRestUrl(String instanceUrl, String resource) {
        return instanceUrl + QUATATIA_REST_PATH + resource;
    }

    /**
     * Looks up the stored credentials for the context and forwards every field. This means a
     * context-based call resolves credentials again even after the URL builder resolved the
     * instance URL.
     */
    private SalesforceRequest buildSalesforceRequestService(ZSfContext zSfContext, HttpRequestBase httpRequestBase) throws Exception {
        SalesforceCredentials salesforceCredentialsBean = salesforceCredentialsService.getCredentials(zSfContext);

        return buildSalesforceRequestService(
                zSfContext,
                salesforceCredentialsBean.isSandbox(),
                salesforceCredentialsBean.getInstanceUrl(),
                salesforceCredentialsBean.getAccessToken(),
                salesforceCredentialsBean.getRefreshToken(),
                salesforceCredentialsBean.getConnectionId(),
                httpRequestBase);
    }
    /**
     * Creates a new SalesforceRequest for every call and injects the shared HTTP client,
     * credentials service, properties and validator through setters before returning it.
     */
    private SalesforceRequest buildSalesforceRequestService(ZSfContext zSfContext, Boolean isSandbox, String instanceUrl, String accessToken, String refreshToken, String connectionId, HttpRequestBase httpRequestBase) {
        SalesforceRequest salesforceRequest = new SalesforceRequest(zSfContext, isSandbox, instanceUrl, accessToken, refreshToken, connectionId, httpRequestBase);
        salesforceRequest.setzHttpClient(zHttpClient);
        salesforceRequest.setSalesforceCredentialsService(salesforceCredentialsService);
        salesforceRequest.setzAppProperties(zAppProperties);
        salesforceRequest.setzSalesforceConnectionValidator(zSalesforceConnectionValidator);
        return salesforceRequest;
    }
    /**
     * The composite request receives credentials, the validator and the HTTP client through its
     * constructor. Unlike SalesforceRequest, it is given neither the credentials service nor the
     * app properties.
     */
    private SalesforceCompositeRequest buildSalesforceCompositeRequest(ZSfContext zSfContext) throws Exception {
        SalesforceCredentials salesforceCredentialsBean = salesforceCredentialsService.getCredentials(zSfContext);
        return new SalesforceCompositeRequest(
                zSfContext,
                salesforceCredentialsBean.isSandbox(),
                salesforceCredentialsBean.getInstanceUrl(),
                salesforceCredentialsBean.getAccessToken(),
                salesforceCredentialsBean.getRefreshToken(),
                salesforceCredentialsBean.getConnectionId(),
                zSalesforceConnectionValidator,
                zHttpClient
        );
    }

}
