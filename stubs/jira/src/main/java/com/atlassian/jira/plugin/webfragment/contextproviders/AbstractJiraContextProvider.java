// Stand-in for Jira's AbstractJiraContextProvider: the Velocity context of a web panel's view, per page and user.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractJiraContextProvider {
    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
