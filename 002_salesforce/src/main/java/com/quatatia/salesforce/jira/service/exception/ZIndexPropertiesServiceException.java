/*
 * Checked exception that holds a message, optionally with the underlying throwable kept as its
 * cause.
 */
package com.quatatia.salesforce.jira.service.exception;

public class ZIndexPropertiesServiceException extends Exception {

    public ZIndexPropertiesServiceException(String message) {
        super(message);
    }

    public ZIndexPropertiesServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
