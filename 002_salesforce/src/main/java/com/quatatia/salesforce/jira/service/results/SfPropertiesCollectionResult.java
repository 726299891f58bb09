/*
 * Collects one SfPropertiesResult per org together with an overall error message and a flag
 * marking that message as migration-related. Results are added one at a time, and the list is
 * created on the first add.
 */
package com.quatatia.salesforce.jira.service.results;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SfPropertiesCollectionResult {

    private List<SfPropertiesResult> sfPropertiesResultList;
    private String errorMessage;
    private boolean migrationErrorMessage;

    /**
     * Returns null, not an empty list, when nothing has been added.
     */
    public List<SfPropertiesResult> getSfPropertiesResultList() {
        return sfPropertiesResultList;
    }

    public void addSfPropertiesResult(SfPropertiesResult sfPropertiesResult) {
        // The list is created on first use, so a result with no entries never allocates one.
        if(sfPropertiesResultList == null) {
            sfPropertiesResultList = new ArrayList<>();
        }
        sfPropertiesResultList.add(sfPropertiesResult);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean hasErrorMsg() {
        // A null, empty or whitespace-only message all count as no error, e.g. "  " returns false.
        return StringUtils.isNotBlank(errorMessage);
    }

    public boolean isMigrationErrorMessage() {
        return migrationErrorMessage;
    }

    public void setMigrationErrorMessage(boolean migrationErrorMessage) {
        this.migrationErrorMessage = migrationErrorMessage;
    }
}
