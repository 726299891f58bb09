// Stand-in for Jira's JiraHelper: the context a web fragment is shown in (the issue, the project…) handed to its condition.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {
    private final Map<String, Object> contextParams;

    public JiraHelper(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
