// Stand-in for Jira's JiraWorkflow: a workflow, its steps linked to statuses.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.StepDescriptor;

public interface JiraWorkflow {
    /** The step of the workflow an issue in that status is at. */
    StepDescriptor getLinkedStep(Status status);
}
