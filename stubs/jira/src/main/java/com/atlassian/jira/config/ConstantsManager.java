// Stand-in for Jira's ConstantsManager: the statuses, priorities and issue types.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

public interface ConstantsManager {
    Collection<Status> getStatuses();

    Collection<Priority> getPriorities();

    IssueType getIssueType(String id);
}
