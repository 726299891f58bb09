// Stand-in for Jira's AbstractWebCondition: the base of a web fragment's condition, asked whether the fragment shows.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractWebCondition {
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
