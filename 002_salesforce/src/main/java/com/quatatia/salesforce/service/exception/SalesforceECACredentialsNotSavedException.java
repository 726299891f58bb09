/*
 * Checked exception that wraps the underlying failure as its cause, while getMessage returns fixed
 * text. The real error is reachable only through getCause.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceECACredentialsNotSavedException  extends Exception {

    public SalesforceECACredentialsNotSavedException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return "Salesforce External Client App (ECA) credentials not saved.";
    }
}
