/*
 * Checked exception built from a message alone, with no cause.
 */
package com.quatatia.salesforce.jira.exceptions;

public class ZBackupNotSupportedException extends Exception {
    public ZBackupNotSupportedException(String message) {
        super(message);
    }
}
