/*
 * Checked exception that holds a message, optionally with the underlying throwable kept as its
 * cause.
 */
package com.quatatia.salesforce.jira.service.exception;

public class ZJiraEntityPropertyException extends Exception {

    public ZJiraEntityPropertyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZJiraEntityPropertyException(String message) {
        super(message);
    }
}
