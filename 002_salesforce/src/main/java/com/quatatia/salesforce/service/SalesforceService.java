/*
 * Declares the Salesforce operations the rest of the plugin calls: OAuth token setup and refresh,
 * pushing Jira comments, posts, attachments and issue changes out, and reading records, metadata,
 * layouts, feeds, emails and files back, mostly as Jira JSON types. Only signatures are fixed
 * here, so the checked failures a caller must handle are the ones each method declares: several
 * throw Exception, the SOQL queries throw SOQLException, and getRequestConfig throws
 * NoSuchAlgorithmException.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;
import com.quatatia.salesforce.service.exception.SOQLException;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;

public interface SalesforceService {
    void sendComment(Comment comment, ApplicationUser user);

    void linkToCase(Comment comment, ApplicationUser user);

    /**
     * Overloaded by the later addAttachment that also takes the acting user; both report their
     * outcome as a boolean and may throw any Exception.
     */
    boolean addAttachment(Attachment attachment, String parentId) throws Exception;

    void addPost(String postBody, String issueKey);

    /**
     * The sandbox flag travels with the code and redirect URI, so the caller chooses the
     * Salesforce environment on each call.
     */
    void validateToken(String code, String redirectUri, boolean sandbox) throws Exception;

    void refreshToken() throws Exception;

    JSONObject getUserIdentity();

    void setInstanceUrl(String instanceUrl);
    /**
     * Returns all attachments of entityId at once. getCommentsByCaseId and getEmailsByCaseId page with
     * limit and offset instead.
     */
    Map<String, Map<String, Object>> getSFAttachmentsList(String concept, String entityId);
    JSONObject getSFConceptData(List<String> params, List<String> entitiesIds, String conceptName);
    JSONObject getNextSFConceptData(String concept, String nextRecordsUrl);

    /**
     * Has an overload that also takes an ApplicationUser.
     */
    void updateCasesFromIssue(Issue issue);

    boolean addAttachment(Attachment attachment, String parentId, ApplicationUser user) throws Exception;

    boolean addAttachmentAsSalesforceFile(Attachment attachment, String parentId) throws Exception;

    void updateCasesFromIssue(Issue issue, ApplicationUser user);

    /**
     * The return type is nested in RestSalesforceService, so any code using this method through
     * the interface also depends on that class.
     */
    RestSalesforceService.SalesforceResponse sendIssueEventsNotification(JSONObject jsonObject);

    JSONArray getConceptFieldList(String conceptName, String field);

    JSONObject getConceptMetadata(String conceptName);

    /**
     * Gets Concept Layout
     * @param conceptName
     * @param recordType Salesforce Record Type Id
     * @return
     * @throws Exception
     */
    JSONObject getConceptLayout(String conceptName, String recordType) throws Exception;

    Set<String> getAccessibleFieldNames(String concept, boolean ignoreCase);

    Map<String, JSONObject> getAccessibleFields(String concept, boolean lowerCase);

    JSONObject linkObjects(JSONObject jsonBody) throws Exception;

    JSONObject unlinkObjects(JSONObject jsonBody) throws Exception;

    JSONObject createObject(String issueKey, String sfObjectName, JSONObject sfObjectBody) throws Exception;

    /**
     * JSONObject with version of quatatia package and salesforce instance server
     * @return
     */
    JSONObject getPackageInfo();

    void unSetOauthCredentials();

    /**
     * Unlike unSetOauthCredentials, which returns nothing and declares no checked exception, this
     * variant returns a boolean result and declares Exception.
     */
    boolean revokeOAuthCredentials() throws Exception;

    JSONObject sendDeletedProjectNotification(String projectKey);

    /**
     * isPublished is a boxed Boolean, so callers may pass null.
     */
    JSONObject getCommentsByCaseId(String caseId, int limit, int offset, Boolean isPublished);

    /**
     * Takes an HttpGet already built by the caller together with a blob path, and hands the
     * content back as a stream for the caller to read.
     */
    InputStream pullSalesforceFile(HttpGet request, String blobPath);

    void postMessagesToSfIfNeeded(List<String> messages, String entityId, String sfUser);

    JSONObject getSalesforceAttachmmentByEntityId(String entityId);

    RestSalesforceService.SalesforceResponse getSalesforceAttachment(HttpGet attachmmentsRequest, String sfAttachmentId, String blobPath);

    /**
     * Both SOQL methods declare the checked SOQLException, while searchObjects and
     * requestRelatedObjects declare no checked exception at all.
     */
    JSONObject executeSOQLQueryByURL(String url) throws SOQLException;

    JSONObject executeSOQLQuery(String query) throws SOQLException;

    JSONObject searchObjects(String term, String conceptName, List<String> fields, int limit);

    RequestConfig getRequestConfig() throws NoSuchAlgorithmException;

    /**
     * Pages with an afterToken string rather than the numeric offset used by getCommentsByCaseId
     * and getEmailsByCaseId.
     */
    JSONObject getFeedsByEntityId(String entityId, int limit, String afterToken);

    JSONObject getFeedComments(String feedId, String token);

    JSONObject getEmailsByCaseId(String caseId, int limit, int offset);

    String  getIdByCaseNumber(String caseNumber);

    JSONObject requestRelatedObjects(String conceptName, String soql);

    Map<String, Map<String, Object>> getSalesforceFilesList(String entityId);

    /**
     * Retrieve Salesforce individuals related to the issue the comment is attached to
     * @param issueId id of the issue linked to the Comment
     * @return list of IssueRelatedEntityBean by SF concept
     * @throws Exception
     */
    Map<String, List<IssueRelatedEntityBean>> getIssueRelatedEntities(Long issueId) throws Exception;
}
