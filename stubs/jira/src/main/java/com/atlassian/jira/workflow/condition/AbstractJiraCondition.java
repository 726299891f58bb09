// Stand-in for Jira's AbstractJiraCondition: a workflow condition on the issue of the transition.
package com.atlassian.jira.workflow.condition;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.Condition;
import java.util.Map;

public abstract class AbstractJiraCondition implements Condition {
    /** The issue being transitioned, from the transient variables. */
    @SuppressWarnings("rawtypes")
    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }
}
