// Stand-in for Jira's ChangeHistoryManager: the change history of issues.
package com.atlassian.jira.issue.changehistory;

public interface ChangeHistoryManager {
}
