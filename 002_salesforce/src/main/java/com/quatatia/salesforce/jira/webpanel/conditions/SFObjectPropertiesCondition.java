/*
 * Shows a Jira web fragment only when the issue in the fragment's context has Salesforce entities
 * recorded against its key. Unlike the other conditions, it catches no exception, so a failing
 * lookup reaches the caller.
 */
package com.quatatia.salesforce.jira.webpanel.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyAdapterService;

public class SFObjectPropertiesCondition extends AbstractWebCondition {

    private final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;

    public SFObjectPropertiesCondition(ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService) {
        this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {

        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        // The decision depends only on stored entities, not on the user.
        return zIssueEntityPropertyAdapterService.hasSfEntities(issue.getKey());
    }
}
