/*
 * Checked exception whose getMessage always returns one fixed missing-authentication text.
 */
package com.quatatia.salesforce.service.exception;

public class MissingSalesforceAuthenticationException extends Exception {
    @Override
    public String getMessage() {
        return "Salesforce Authentication not found.";
    }
}
