// Stand-in for Jira's Priority: an issue priority.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant {
}
