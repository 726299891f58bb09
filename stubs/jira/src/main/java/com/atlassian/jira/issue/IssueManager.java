// Stand-in for Jira's IssueManager: finds the host's issues (standin.jira.store.Issues).
package com.atlassian.jira.issue;

import java.util.Collection;
import org.ofbiz.core.entity.GenericEntityException;
import java.util.List;
import java.util.Set;

/**
 * Declares lookups only; Jira's IssueManager also creates, updates and deletes issues.
 */
public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByCurrentKey(String key);

    MutableIssue getIssueByKeyIgnoreCase(String key);

    List<Issue> getIssueObjects(Collection<Long> ids);

    Collection<Long> getIssueIdsForProject(Long projectId);

    Set<String> getKeysOfMissingIssues(Collection<String> keys);

    boolean isExistingIssueKey(String key) throws GenericEntityException;
}
