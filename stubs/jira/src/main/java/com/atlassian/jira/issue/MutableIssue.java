// Stand-in for Jira's MutableIssue: an issue whose fields can be set.
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
    void setStatusId(String statusId);
}
