/*
 * Declares the Salesforce calls the plugin makes: OAuth code exchange and revocation, identity and
 * package lookups, reads of records, feeds, comments, emails and attachments, SOQL queries, object
 * search and creation, linking and unlinking, global actions, and posts back to Salesforce. Most
 * methods take a ZSfContext for the connected org, and the identity and package lookups also have
 * overloads that take the sandbox flag, URL and tokens directly. Results come back as JSONObject,
 * except the two downloads, which return an InputStream. Paged reads take a limit and offset, a
 * continuation token, or a next-records URL, and every method declares throws Exception.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;

public interface SalesforceResourceService {

    /**
     * A header name and value pair kept with the service for requests to Salesforce, which reads
     * this header on record writes to decide whether assignment rules run. The value is the text
     * FALSE because header values travel as strings.
     */
    String SALESFORCE_AUTO_ASSIGN_HEADER = "SForce-Auto-Assign";
    String SALESFORCE_AUTO_ASSIGN_HEADER_VALUE = "FALSE";

    /**
     * Exchanges an OAuth authorization code for credentials at authenticationUrl. The OAuth
     * authorization-code flow requires redirectUri to match the one used when the code was issued.
     */
    JSONObject retrieveOAuthCredentials(String clientId, String clientSecret, String authenticationUrl, String code, String redirectUri)
            throws Exception;

    /**
     * Revocation needs only the endpoint and the refresh token, with no ZSfContext.
     */
    JSONObject revokeOAuthCredentials(String revokeUrl, String refreshToken) throws Exception;

    JSONObject getSfUserIdentity(ZSfContext zSfContext, String idUrl) throws Exception;

    /**
     * The same identity lookup as the overload above, but it takes the connection details one by
     * one instead of through a ZSfContext.
     */
    JSONObject getSfUserIdentity(Boolean isSandbox, String instanceUrl, String accessToken,
                                 String refreshToken, String idUrl) throws Exception;

    JSONObject getSfPackageInfo(ZSfContext zSfContext) throws Exception;

    JSONObject getSfPackageInfo(Boolean isSandbox, String salesforceBaseUrl, String accessToken, String refreshToken) throws Exception;

    JSONObject sendIssueEventsNotification(ZSfContext zSfContext, JSONObject notifications) throws Exception;

    JSONObject getSalesforceAttachmentByEntityId(ZSfContext zSfContext, String entityId) throws Exception;

    /**
     * Emails of a case are paged by limit and offset, unlike feeds, which use a page size plus a
     * continuation token.
     */
    JSONObject getEmailsByCaseId(ZSfContext zSfContext, String caseId, int limit, int offset) throws Exception;

    /**
     * Feed items are paged by fetchMaxItems and an opaque token rather than by offset, and
     * getFeedComments pages by token the same way.
     */
    JSONObject getFeedsByEntityId(ZSfContext zSfContext, String entityId, int fetchMaxItems, String token) throws Exception;

    JSONObject getCommentsByCaseId(ZSfContext zSfContext, String caseId, int limit, int offset, Boolean isPublished) throws Exception;

    JSONObject getRelationshipObjectsDetails(ZSfContext zSfContext, String concept, String soql) throws Exception;

    /**
     * Returns a raw stream rather than JSON, so the caller owns it and has to close it.
     */
    InputStream getSalesforceAttachment(ZSfContext zSfContext, String sfAttachmentId, String blobPath) throws Exception;

    JSONObject getFeedComments(ZSfContext zSfContext, String feedId, String token) throws Exception;

    JSONObject executeJqlAsSoql(ZSfContext zSfContext, String query) throws Exception;

    /**
     * Further pages of a query go through this method, which takes the URL of the next page
     * instead of a query.
     */
    JSONObject executeJqlAsSoqlByNextURL(ZSfContext zSfContext, String nextUrl) throws Exception;

    JSONObject getSalesforceConceptAndSettings(ZSfContext zSfContext) throws Exception;

    JSONObject getSfObjectDescribe(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject searchObjects(ZSfContext zSfContext, String query, String sfObject, List<String> fields, int limit) throws Exception;

    JSONObject searchLinkedObjects(ZSfContext zSfContext, String issueId, String query, String entityField,
                                   List<String> searchFields, int limit) throws Exception;

    JSONObject createObject(ZSfContext zSfContext, String issueKey, String sfObject, String sfGlobalAction, JSONObject createValues)
            throws Exception;

    /**
     * Entity ids arrive as a Set, so duplicates are removed before the call. The issue is named by
     * its numeric id here, while createObject takes the issue key.
     */
    JSONObject linkObjects(ZSfContext zSfContext, long issueId, Set<String> entityIds) throws Exception;

    JSONObject unlinkObjects(ZSfContext zSfContext, long issueId, Set<String> entityIds) throws Exception;

    JSONObject getGlobalActions(ZSfContext zSfContext) throws Exception;

    JSONObject getGlobalActionDescribe(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject getGlobalActionDefaultValues(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject getCaseIdFromCaseNumber(ZSfContext zSfContext, String caseNumber) throws Exception;

    JSONObject getCaseIdsFromCaseNumbers(ZSfContext zSfContext, Set<String> caseNumbers) throws Exception;

    JSONObject postLinkToJiraFeed(ZSfContext zSfContext, String entityId, String postBody) throws Exception;

    JSONObject postIssueEventToFeed(ZSfContext zSfContext, String entityId, String postBody, String title, String webUrl)
            throws Exception;

    JSONObject getSFAttachmentsList(ZSfContext zSfContext, String concept, String entityId) throws Exception;

    JSONObject getSalesforceFilesList(ZSfContext zSfContext, String entityId) throws Exception;

    JSONObject addSalesforceAttachment(ZSfContext zSfContext, Attachment attachment, String entityId, ApplicationUser user) throws Exception;

    /**
     * Unlike getSalesforceAttachment, here the caller builds the HttpGet request itself and passes
     * it in.
     */
    InputStream pullSalesforceFile(ZSfContext zSfContext, HttpGet httpGet, String blobPath) throws Exception;

    JSONObject addSalesforceFile(ZSfContext zSfContext, Attachment attachment, String sfEntityId) throws Exception;

    JSONObject getUserByEmail(ZSfContext zSfContext, String email) throws Exception;

    JSONObject sendComment(ZSfContext zSfContext, JSONObject commentJSON) throws Exception;

    JSONObject postOperationMessages(ZSfContext zSfContext, List<String> failures, String entityId,
                                     String sfUser) throws Exception;

    JSONObject deleteIssuesByProject(ZSfContext zSfContext, String project) throws Exception;

    /**
     * nextRecordsUrl continues a paged result, and entitiesFields selects which relationship
     * fields are read for the issue.
     */
    JSONObject getIssueRelatedEntities(ZSfContext zSfContext, Long issueId, Set<String> entitiesFields, String nextRecordsUrl)
            throws Exception;

    JSONObject getRelatedEntities(ZSfContext zSfContext, String entitiesField, List<String> entities, String nextRecordsUrl)
            throws Exception;

    JSONObject getSalesforceEntitiesData(ZSfContext zSfContext, String sfEntityType, Set<String> fields, Set<String> entitiesIds,
                                         String nextRecordsUrl) throws Exception;

    JSONObject countRelatedEntities(ZSfContext zSfContext, String entitiesField) throws Exception;

}
