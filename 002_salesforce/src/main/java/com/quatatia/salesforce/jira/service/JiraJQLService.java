/*
 * Declares Jira issue searches by JQL and lookups of issues linked to Salesforce records, filtered
 * by project key, org id, entity id or record prefix, with matching counts.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;

import java.util.Set;

public interface JiraJQLService{

    /**
     * This is the only method that also declares JqlParseException; every other method declares
     * only SearchException.
     */
    Set<Issue> findIssuesByJQL(String jqlQuery, int start, int max) throws JqlParseException, SearchException;

    Set<String> findLinkedIssueByProjectOrgId(String projectKey, String orgIdSelected) throws SearchException;

    Set<ZRelatedIssueBean> findLinkedIssueByEntityIdOrgId(String entityId, String orgIdSelected) throws SearchException;

    long countLinkedIssueByOrgId(String orgId) throws SearchException;

    long countLinkedIssueByProjectKeyAndOrgId(String projectKey, String orgId) throws SearchException;

    Set<String> findLinkedIssueByProjectKey(String projectKey) throws SearchException;

    Set<String> findLinkedIssueBySFObjectPrefix(String projectKey, String sfRecordPrefix) throws SearchException;

    /**
     * These counts return a boxed Long, while the org-id counts above return a primitive long.
     */
    Long countLinkedIssues() throws SearchException;

    Long countLinkedIssuesByProjectKey(String projectKey) throws SearchException;

    Long countByJQL(String jqlQuery) throws SearchException;

}
