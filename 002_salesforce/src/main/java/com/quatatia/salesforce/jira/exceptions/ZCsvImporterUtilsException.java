/*
 * Checked exception that always carries a message and a wrapped cause.
 */
package com.quatatia.salesforce.jira.exceptions;

public class ZCsvImporterUtilsException extends Exception {

    public ZCsvImporterUtilsException(String message, Exception exception) {
        super(message, exception);
    }
}
