/*
 * Checked exception that wraps an underlying exception together with a descriptive message.
 */
package com.quatatia.salesforce.jira.exceptions;

public class ZJiraIdentityServiceException extends Exception {
    public ZJiraIdentityServiceException(String message, Exception exception) {
        super(message, exception);
    }
}
