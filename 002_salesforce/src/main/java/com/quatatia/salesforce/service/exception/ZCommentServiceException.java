/*
 * Checked exception raised with a message, and optionally with the underlying cause.
 */
package com.quatatia.salesforce.service.exception;

public class ZCommentServiceException extends Exception {

    public ZCommentServiceException(String message) {
        super(message);
    }
    public ZCommentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
