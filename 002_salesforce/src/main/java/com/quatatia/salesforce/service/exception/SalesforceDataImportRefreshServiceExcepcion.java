/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceDataImportRefreshServiceExcepcion extends Exception {
	public SalesforceDataImportRefreshServiceExcepcion(String message) {
		super(message);
	}
}
