/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceECACredentialsException extends Exception {
	public SalesforceECACredentialsException(String message) {
		super(message);
	}
}
