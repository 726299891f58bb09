/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package com.quatatia.salesforce.service.exception;

public class NotifierServiceException extends Exception {

	public NotifierServiceException(String message) {
		super(message);
	}

	public NotifierServiceException(String message, Exception exception) {
		super(message, exception);
	}

}
