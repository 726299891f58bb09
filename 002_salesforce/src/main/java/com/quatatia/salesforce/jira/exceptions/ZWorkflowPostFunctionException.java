package com.quatatia.salesforce.jira.exceptions;

/**
 * Checked exception for a workflow post-function that can't do its work.
 */
public class ZWorkflowPostFunctionException extends Exception {

	public ZWorkflowPostFunctionException(String message) {
		super(message);
	}

}
