/*
 * Checked exception with no stored message; getMessage always returns fixed alias-in-use text.
 */
package com.quatatia.salesforce.service.exception;

public class DuplicateOrgAliasException extends Exception {

    @Override
    public String getMessage() {
    	return "Alias for Salesforce org is in use by another connection. Please try a different alias.";
    }
}
