/*
 * Checked exception that carries a message, or a message together with the throwable that caused
 * it.
 */
package com.quatatia.salesforce.jira.service.exception;

public class ZSalesforceConceptServiceException extends Exception {

    public ZSalesforceConceptServiceException(String message) {
        super(message);
    }

    public ZSalesforceConceptServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
