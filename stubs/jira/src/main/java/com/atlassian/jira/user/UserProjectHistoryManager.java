// Stand-in for Jira's UserProjectHistoryManager: the projects a user visited last.
package com.atlassian.jira.user;

public interface UserProjectHistoryManager {
}
