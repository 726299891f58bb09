/*
 * Checked exception built from a message alone or from a message plus the underlying cause.
 */
package com.quatatia.salesforce.service.exception;

public class ZSfContextServiceException extends Exception {

        public ZSfContextServiceException(String message) {
            super(message);
        }

        public ZSfContextServiceException(String message, Throwable cause) {
            super(message, cause);
        }
}
