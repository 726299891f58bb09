// Stand-in for Jira's IssueType: an issue issue type.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueType extends IssueConstant {
}
