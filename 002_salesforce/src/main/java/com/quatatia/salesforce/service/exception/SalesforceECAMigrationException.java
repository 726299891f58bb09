/*
 * Checked exception reporting a failed migration. It records the stage where the failure happened
 * and the list of failures, and builds its message from both.
 */
package com.quatatia.salesforce.service.exception;

import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationFailure;
import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SalesforceECAMigrationException extends Exception {

    private final SalesforceECAMigrationStage stage;
    private final List<SalesforceECAMigrationFailure> failures;

    public SalesforceECAMigrationException(
            SalesforceECAMigrationStage stage,
            List<SalesforceECAMigrationFailure> failures) {
        // The message embeds the toString of the stage and of the whole failure list, so it grows
        // with the number of failures.
        super("Salesforce External Client App (ECA) migration failed during " + stage + ": " + failures);
        this.stage = stage;
        // Copies the list before wrapping it as unmodifiable, so later changes to the caller's
        // list do not show through getFailures. A null list throws here.
        this.failures = Collections.unmodifiableList(new ArrayList<>(failures));
    }

    public SalesforceECAMigrationStage getStage() {
        return stage;
    }

    public List<SalesforceECAMigrationFailure> getFailures() {
        return failures;
    }
}
