/*
 * Immutable holder that pairs an action name with a page path; both are set once in the
 * constructor and only read back.
 */
package com.quatatia.salesforce.jira.webwork.results;

public class BlockingActionResult {

    private final String actionPagePath;
    private final String actionName;

    /**
     * The arguments are name first, then path, which is the reverse of the field order.
     */
    public BlockingActionResult(String actionName, String actionPagePath) {
        this.actionName = actionName;
        this.actionPagePath = actionPagePath;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionPagePath() {
        return actionPagePath;
    }

}
