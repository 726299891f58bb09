/*
 * Checked exception that wraps a cause but overrides getMessage with fixed text, so the cause's
 * message is not part of it.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceCredentialsNotSavedException extends Exception {

    public SalesforceCredentialsNotSavedException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return "Salesforce Credentials not saved.";
    }
}
