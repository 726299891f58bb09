/*
 * Checked exception that always pairs a message with its cause.
 */
package com.quatatia.salesforce.jira.service.exception;

public class ZIssueFieldsMapperException extends Exception {
	
	public ZIssueFieldsMapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
