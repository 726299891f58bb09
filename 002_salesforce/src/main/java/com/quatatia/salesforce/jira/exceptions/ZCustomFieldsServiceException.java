package com.quatatia.salesforce.jira.exceptions;

/**
 * Checked exception for a failure reading or writing the plug-in's custom field settings.
 */
public class ZCustomFieldsServiceException extends Exception {

	public ZCustomFieldsServiceException(String message) {
		super(message);
	}

	public ZCustomFieldsServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
