// Stand-in for Jira's WorkflowManager: the workflows and their schemes.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

public interface WorkflowManager {
    /** The workflow the issue follows. */
    JiraWorkflow getWorkflow(Issue issue);
}
