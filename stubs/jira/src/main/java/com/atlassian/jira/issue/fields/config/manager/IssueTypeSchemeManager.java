// Stand-in for Jira's IssueTypeSchemeManager: the issue types each project offers.
package com.atlassian.jira.issue.fields.config.manager;

public interface IssueTypeSchemeManager {
}
