// Stand-in for Jira's AbstractJiraFunctionProvider: a post-function on the issue of the transition.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.opensymphony.workflow.FunctionProvider;
import java.util.Map;

public abstract class AbstractJiraFunctionProvider implements FunctionProvider {
    /** The issue being transitioned, from the transient variables. */
    @SuppressWarnings("rawtypes")
    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }
}
