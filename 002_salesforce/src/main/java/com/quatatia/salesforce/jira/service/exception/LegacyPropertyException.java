/*
 * Checked exception that carries only a message string.
 */
package com.quatatia.salesforce.jira.service.exception;

public class LegacyPropertyException extends Exception {

    public LegacyPropertyException(String message) {
        super(message);
    }

}
