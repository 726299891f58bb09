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

/**
 * Operations this plugin runs against a Salesforce instance. Several methods return
 * RestSalesforceService.SalesforceResponse, so callers depend on that nested type as well as on
 * this interface.
 */
public interface SalesforceService {
    void sendComment(Comment comment, ApplicationUser user);

    void linkToCase(Comment comment, ApplicationUser user);

    /**
     * Overloaded below with an ApplicationUser argument. Failures may surface either as a false
     * result or as an exception, and callers must handle both.
     */
    boolean addAttachment(Attachment attachment, String parentId) throws Exception;

    void addPost(String parentId, String message);

    void validateToken(String bearerToken, String instanceUrl, boolean sandbox) throws Exception;

    void refreshToken() throws Exception;

    JSONObject getUserIdentity();

    void setInstanceUrl(String instanceUrl);
    /**
     * Paging here uses an afterToken cursor. getCommentsByCaseId and getEmailsByCaseId page with
     * limit and offset instead.
     */
    Map<String, Map<String, Object>> getSFAttachmentsList(String parentId, String afterToken);
    JSONObject getSFConceptData(List<String> ids, List<String> jql, String conceptName);
    JSONObject getNextSFConceptData(String nextQuery, String conceptName);

    void updateCasesFromIssue(Issue issue);

    boolean addAttachment(Attachment attachment, String parentId, ApplicationUser user) throws Exception;

    boolean addAttachmentAsSalesforceFile(Attachment attachment, String parentId) throws Exception;

    void updateCasesFromIssue(Issue issue, ApplicationUser user);

    RestSalesforceService.SalesforceResponse sendIssueEventsNotification(JSONObject jsonObject);

    JSONArray getConceptFieldList(String relatedConcept, String conceptName);

    JSONObject getConceptMetadata(String conceptName);

    /**
     * Gets Concept Layout
     * @param relatedConcept
     * @param layoutId Salesforce Object Id
     * @return
     * @throws Exception
     */
    JSONObject getConceptLayout(String relatedConcept, String layoutId) throws Exception;

    Set<String> getAccessibleFieldNames(String concept, boolean updatableFields);

    Map<String, JSONObject> getAccessibleFields(String concept, boolean updatableFields);

    JSONObject linkObjects(JSONObject jsonBody) throws Exception;

    JSONObject unlinkObjects(JSONObject jsonBody) throws Exception;

    JSONObject createObject(String objectName, String recordTypeId, JSONObject params) throws Exception;

    /**
     * JSONObject with version of quatatia package and salesforce instance server
     * @return
     */
    JSONObject getPackageInfo();

    void unSetOauthCredentials();

    boolean revokeOAuthCredentials() throws Exception;

    JSONObject sendDeletedProjectNotification(String projectKey);

    /**
     * descending is a boxed Boolean, so callers may pass null.
     */
    JSONObject getCommentsByCaseId(String caseId, int limit, int offset, Boolean descending);

    InputStream pullSalesforceFile(HttpGet request, String caseAttachmentId);

    void postMessagesToSfIfNeeded(List<String> messages, String conceptName, String individualId);

    JSONObject getSalesforceAttachmmentByEntityId(String entityId);

    RestSalesforceService.SalesforceResponse getSalesforceAttachment(HttpGet attachmmentsRequest, String conceptName, String individualId);

    /**
     * Both SOQL methods report failures through the checked SOQLException. Most other methods here
     * declare no checked exception.
     */
    JSONObject executeSOQLQueryByURL(String url) throws SOQLException;

    JSONObject executeSOQLQuery(String query) throws SOQLException;

    JSONObject searchObjects(String baseQuery, String excludeQuery, List<String> concepts, int excludeId);

    /**
     * Callers must handle NoSuchAlgorithmException when building request settings.
     */
    RequestConfig getRequestConfig() throws NoSuchAlgorithmException;

    JSONObject getFeedsByEntityId(String entityId, int limit, String afterToken);

    JSONObject getFeedComments(String relatedConcept, String conceptName);

    JSONObject getEmailsByCaseId(String caseId, int limit, int offset);

    String  getIdByCaseNumber(String caseNumber);

    JSONObject requestRelatedObjects(String conceptName, String objectName);

    Map<String, Map<String, Object>> getSalesforceFilesList(String conceptName);

    /**
     * Retrieve Salesforce individuals related to the issue the comment is attached to
     * @param issueId id of the issue linked to the Comment
     * @return list of IssueRelatedEntityBean by SF concept
     * @throws Exception
     */
    Map<String, List<IssueRelatedEntityBean>> getIssueRelatedEntities(Long issueId) throws Exception;
}
