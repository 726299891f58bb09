// Stand-in for Jira's IssueConstant: a status, priority, issue type or resolution (standin.jira.store.Constant).
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getId();

    String getName();

    String getDescription();
}
