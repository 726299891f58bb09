/*
 * Checked exception that always carries a message and a wrapped cause.
 */
package com.quatatia.salesforce.jira.exceptions;

public class SalesforceMetadataServiceException extends Exception {

    public SalesforceMetadataServiceException(String message, Exception exception) {
        super(message, exception);
    }
}
