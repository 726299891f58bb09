/*
 * Checked exception that keeps only the minimum package version and builds its message from it on
 * demand, so no message is passed to the Exception constructor.
 */
package com.quatatia.salesforce.jira.service.exception;

import com.quatatia.salesforce.rest.util.VersionUtils;

public class IncompatiblePackageVersionException extends Exception {

    private final VersionUtils.Version incompatibleVersion;

    public IncompatiblePackageVersionException(VersionUtils.Version incompatibleVersion) {
        this.incompatibleVersion = incompatibleVersion;
    }

    @Override
    public String getMessage() {
        // The version is read at each call, so a null version makes this throw
        // NullPointerException.
        return "Incompatible package version. quataTiaConnect Salesforce Package v" +
                incompatibleVersion.toString() + " or higher is required.";
    }
}
