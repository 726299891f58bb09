/*
 * Groups a list of global actions under the name and label of one target object. It can be built
 * from an SfObjectResult, copying that object's name and label, or from the two strings directly.
 * Fields are set only at construction and have no setters.
 */
package com.quatatia.salesforce.service.results;

import com.quatatia.salesforce.jira.service.results.SfObjectResult;

import java.util.List;

public class GlobalActionsByContextResult {

    public String targetName;
    public String targetLabel;
    public List<GlobalActionResult> globalActions;

    /**
     * Reads the name and label eagerly, so a null sfObjectResult throws NullPointerException here.
     * The list is stored as given.
     */
    public GlobalActionsByContextResult(SfObjectResult sfObjectResult, List<GlobalActionResult> globalActions) {
        this.targetName = sfObjectResult.getName();
        this.targetLabel = sfObjectResult.getLabel();
        this.globalActions = globalActions;
    }

    public GlobalActionsByContextResult(String targetName, String targetLabel, List<GlobalActionResult> globalActions) {
        this.targetName = targetName;
        this.targetLabel = targetLabel;
        this.globalActions = globalActions;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetLabel() {
        return targetLabel;
    }

    public List<GlobalActionResult> getGlobalActions() {
        return globalActions;
    }
}
