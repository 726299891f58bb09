// Stand-in for Jira's IssueUpdater: records an issue change in its history (standin.jira.store.Issues).
package com.atlassian.jira.issue.util;

public interface IssueUpdater {
    void doUpdate(IssueUpdateBean update, boolean generateChangeItems);
}
