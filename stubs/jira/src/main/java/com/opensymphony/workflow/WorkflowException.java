// Stand-in for OSWorkflow's WorkflowException: a workflow step that failed.
package com.opensymphony.workflow;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }
}
