// Stand-in for Jira's WorkflowManager: the workflows and their schemes.
package com.atlassian.jira.workflow;

public interface WorkflowManager {
}
