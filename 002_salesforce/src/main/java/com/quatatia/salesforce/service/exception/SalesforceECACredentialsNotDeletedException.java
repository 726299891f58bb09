/*
 * Checked exception that wraps the underlying failure as its cause, while getMessage returns fixed
 * text. Callers must read getCause to see what went wrong.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceECACredentialsNotDeletedException  extends Exception {

    public SalesforceECACredentialsNotDeletedException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return "Salesforce External Client App (ECA) Credentials not deleted.";
    }
}
