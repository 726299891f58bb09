// Stand-in for Jira's AbstractWebCondition: a web panel's or web item's condition, asked per page and user.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractWebCondition {
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
