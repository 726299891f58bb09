// Stand-in for Jira's JiraHelper: what a web fragment's condition or context provider is handed about the page.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {
    private final Map<String, Object> contextParams;

    public JiraHelper(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    /** The page's objects, such as "issue" and "project" on the issue page. */
    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
