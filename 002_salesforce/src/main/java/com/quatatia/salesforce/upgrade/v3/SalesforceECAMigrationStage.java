/*
 * Names which migration step failed, or UNKNOWN when unclear.
 */
package com.quatatia.salesforce.upgrade.v3;

public enum SalesforceECAMigrationStage {
    CREATE,
    VALIDATE,
    UNKNOWN
}
