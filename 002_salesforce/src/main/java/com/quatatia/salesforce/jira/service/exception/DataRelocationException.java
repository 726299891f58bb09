/*
 * Checked exception that carries a message, a wrapped cause, or both, so callers must catch or
 * declare it.
 */
package com.quatatia.salesforce.jira.service.exception;

public class DataRelocationException extends Exception {

    public DataRelocationException(String message) {
        super(message);
    }

    public DataRelocationException(Throwable cause) {
        super(cause);
    }

    public DataRelocationException(String message, Throwable e) {
        super(message, e);
    }
}
