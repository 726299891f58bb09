/*
 * Checked exception with only a message; no constructor accepts a cause.
 */
package com.quatatia.salesforce.service.exception;

public class ZGeneralSecurityException extends Exception {

    public ZGeneralSecurityException(String message) {
        super(message);
    }
}
