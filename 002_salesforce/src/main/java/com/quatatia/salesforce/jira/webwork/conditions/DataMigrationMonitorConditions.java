/*
 * A web-fragment condition that shows its fragment only when the injected service's count is above
 * zero. The user and the helper arguments are ignored.
 */
package com.quatatia.salesforce.jira.webwork.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.IssueSalesforceService;

public class DataMigrationMonitorConditions extends AbstractWebCondition {

    private final IssueSalesforceService issueSalesforceService;

    public DataMigrationMonitorConditions(IssueSalesforceService issueSalesforceService) {
        this.issueSalesforceService = issueSalesforceService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // A count of zero hides the fragment for every user.
        return issueSalesforceService.count() > 0;
    }

}
