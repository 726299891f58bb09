/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.quatatia.salesforce.service.exception;

public class ZSalesforceAsyncServiceException extends Exception {

	public ZSalesforceAsyncServiceException(String message) {
		super(message);
	}
}
