/*
 * Shows a Jira web fragment only when this plugin's class loader can load the issue property
 * service class, regardless of user or page context.
 */
package com.quatatia.salesforce.jira.webwork.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class EntityPropertiesConditions extends AbstractWebCondition {

	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
		try {
			getClass().getClassLoader().loadClass("com.atlassian.jira.bc.issue.properties.IssuePropertyService");
		} catch (Exception clne) {
			// Any exception from the load attempt, not just a missing class, hides the fragment.
			return false;
		}
		return true;
	}

}
