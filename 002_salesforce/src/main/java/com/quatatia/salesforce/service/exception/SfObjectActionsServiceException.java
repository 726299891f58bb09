/*
 * Checked exception holding just a message string, with no wrapped cause.
 */
package com.quatatia.salesforce.service.exception;

public class SfObjectActionsServiceException extends Exception {

    public SfObjectActionsServiceException(String message) {
        super(message);
    }

}
