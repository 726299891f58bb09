/*
 * Checked exception carrying only a caller-supplied message, with no cause.
 */
package com.quatatia.salesforce.service.exception;

public class ZAOToEntityPropMigrationRequiredException extends Exception {
    public ZAOToEntityPropMigrationRequiredException(String message) {
        super(message);
    }
}
