/*
 * Checked exception raised with a message, and optionally with the underlying exception.
 */
package com.quatatia.salesforce.service.exception;

public class ZSalesforceConnectionValidatorException extends Exception {

	public ZSalesforceConnectionValidatorException(String message) {
		super(message);
	}
	public ZSalesforceConnectionValidatorException(String message, Exception e) {
		super(message, e);
	}
}
