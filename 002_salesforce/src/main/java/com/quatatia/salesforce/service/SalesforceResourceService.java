package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;

/**
 * Calls to the Salesforce REST endpoints, with results returned as raw JSONObject. Every method
 * declares Exception, so each caller chooses whether a failure is logged or propagated.
 */
public interface SalesforceResourceService {

    /**
     * Salesforce request header. The value FALSE stops active assignment rules from reassigning a
     * record that the request creates or updates.
     */
    String SALESFORCE_AUTO_ASSIGN_HEADER = "SForce-Auto-Assign";
    String SALESFORCE_AUTO_ASSIGN_HEADER_VALUE = "FALSE";

    /**
     * Trades an OAuth authorization code for credentials. Under OAuth 2.0 a code is single-use, so
     * retrying with the same code fails.
     */
    JSONObject retrieveOAuthCredentials(String authCode, String environment, String orgId, String clientId, String secretId)
            throws Exception;

    JSONObject revokeOAuthCredentials(String environment, String refreshToken) throws Exception;

    JSONObject getSfUserIdentity(ZSfContext zSfContext, String userEmail) throws Exception;

    /**
     * Same lookup as above, but built from connection settings passed in directly rather than from
     * a ZSfContext.
     */
    JSONObject getSfUserIdentity(Boolean isSandbox, String environment, String orgIdentifier,
                                 String consumerKey, String consumerSecret) throws Exception;

    JSONObject getSfPackageInfo(ZSfContext zSfContext) throws Exception;

    JSONObject getSfPackageInfo(Boolean isSandbox, String salesforceBaseUrl, String orgId, String packageId) throws Exception;

    JSONObject sendIssueEventsNotification(ZSfContext zSfContext, JSONObject issues) throws Exception;

    JSONObject getSalesforceAttachmentByEntityId(ZSfContext zSfContext, String entityId) throws Exception;

    /**
     * Paged by offset and limit, the same scheme getCommentsByCaseId uses.
     */
    JSONObject getEmailsByCaseId(ZSfContext zSfContext, String caseId, int offset, int limit) throws Exception;

    JSONObject getFeedsByEntityId(ZSfContext zSfContext, String entityId, int fetchMaxItems, String startDate) throws Exception;

    JSONObject getCommentsByCaseId(ZSfContext zSfContext, String caseId, int offset, int limit, Boolean isPrivate) throws Exception;

    JSONObject getRelationshipObjectsDetails(ZSfContext zSfContext, String objectListName, String sfObjectName) throws Exception;

    InputStream getSalesforceAttachment(ZSfContext zSfContext, String attachmentUrl, String nextUrl) throws Exception;

    JSONObject getFeedComments(ZSfContext zSfContext, String commentUrl, String nextUrl) throws Exception;

    JSONObject executeJqlAsSoql(ZSfContext zSfContext, String getParams) throws Exception;

    JSONObject executeJqlAsSoqlByNextURL(ZSfContext zSfContext, String getParams) throws Exception;

    JSONObject getSalesforceConceptAndSettings(ZSfContext zSfContext) throws Exception;

    JSONObject getSfObjectDescribe(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject searchObjects(ZSfContext zSfContext, String objectName, String searchTerm, List<String> fields, int limit) throws Exception;

    JSONObject searchLinkedObjects(ZSfContext zSfContext, String myObjectId, String objectName, String relationshipName,
                                   List<String> searchFields, int limit) throws Exception;

    JSONObject createObject(ZSfContext zSfContext, String objectType, String matchId, String myObjectId, JSONObject createValues)
            throws Exception;

    /**
     * issueId is the numeric Jira issue id here. SfObjectActionsService takes the same id as a
     * String.
     */
    JSONObject linkObjects(ZSfContext zSfContext, long issueId, Set<String> entityIds) throws Exception;

    JSONObject unlinkObjects(ZSfContext zSfContext, long issueId, Set<String> entityIds) throws Exception;

    JSONObject getGlobalActions(ZSfContext zSfContext) throws Exception;

    JSONObject getGlobalActionDescribe(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject getGlobalActionDefaultValues(ZSfContext zSfContext, String apiName) throws Exception;

    JSONObject getCaseIdFromCaseNumber(ZSfContext zSfContext, String caseNumber) throws Exception;

    /**
     * Bulk form of getCaseIdFromCaseNumber. Because the argument is a set, duplicate case numbers
     * are sent only once.
     */
    JSONObject getCaseIdsFromCaseNumbers(ZSfContext zSfContext, Set<String> caseNumber) throws Exception;

    JSONObject postLinkToJiraFeed(ZSfContext zSfContext, String entityId, String issueUrl) throws Exception;

    JSONObject postIssueEventToFeed(ZSfContext zSfContext, String entityId, String issueKey, String eventType, String webUrl)
            throws Exception;

    JSONObject getSFAttachmentsList(ZSfContext zSfContext, String sfEntityId, String parentSfId) throws Exception;

    JSONObject getSalesforceFilesList(ZSfContext zSfContext, String feedElementId) throws Exception;

    JSONObject addSalesforceAttachment(ZSfContext zSfContext, Attachment attachment, String dataUrl, ApplicationUser user) throws Exception;

    /**
     * Unlike getSalesforceAttachment, the caller builds the HttpGet itself, so its URL and headers
     * are fixed before this call.
     */
    InputStream pullSalesforceFile(ZSfContext zSfContext, HttpGet httpGet, String fileName) throws Exception;

    JSONObject addSalesforceFile(ZSfContext zSfContext, Attachment attachment, String sfEntityId) throws Exception;

    JSONObject getUserByEmail(ZSfContext zSfContext, String email) throws Exception;

    JSONObject sendComment(ZSfContext zSfContext, JSONObject commentJSON) throws Exception;

    JSONObject postOperationMessages(ZSfContext zSfContext, List<String> failures, String throwsAsyncTaskError,
                                     String jiraUserName) throws Exception;

    JSONObject deleteIssuesByProject(ZSfContext zSfContext, String project) throws Exception;

    JSONObject getIssueRelatedEntities(ZSfContext zSfContext, Long issueAndCommentId, Set<String> issueLinkTypes, String myObjectId)
            throws Exception;

    JSONObject getRelatedEntities(ZSfContext zSfContext, String myObjectId, List<String> relationshipName, String description)
            throws Exception;

    JSONObject getSalesforceEntitiesData(ZSfContext zSfContext, String sfEntityType, Set<String> entitiyIds, Set<String> sfEntityFields,
                                         String sfEntityIdField) throws Exception;

    JSONObject countRelatedEntities(ZSfContext zSfContextByProject, String entityId) throws Exception;

}
