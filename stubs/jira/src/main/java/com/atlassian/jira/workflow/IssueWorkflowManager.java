// Stand-in for Jira's IssueWorkflowManager: the workflow actions open to a user on an issue.
package com.atlassian.jira.workflow;

public interface IssueWorkflowManager {
}
