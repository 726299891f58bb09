// Stand-in for Jira's IssueSecurityLevelManager: the security levels of issues.
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelManager {
}
