/*
 * Checked exception that carries only a message string.
 */
package com.quatatia.salesforce.jira.service.exception;

public class SalesforceAuthenticationServiceException extends Exception {

    public SalesforceAuthenticationServiceException(String msg) {
        super(msg);
    }

}
