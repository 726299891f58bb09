/*
 * Checked exception carrying only a text message; callers must catch or declare it.
 */
package com.quatatia.salesforce.service.exception;

public class SalesforceResourceServiceException extends Exception {

    public SalesforceResourceServiceException(String message) {
        super(message);
    }

}
