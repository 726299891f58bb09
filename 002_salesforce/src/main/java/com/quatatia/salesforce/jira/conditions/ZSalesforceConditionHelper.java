/*
 * Decides whether a Jira issue is linked to Salesforce by passing its key to the injected
 * IssueSalesforceService.
 */
package com.quatatia.salesforce.jira.conditions;

import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.ao.IssueSalesforceService;

public class ZSalesforceConditionHelper {

    private final IssueSalesforceService issueAOService;

    public ZSalesforceConditionHelper(IssueSalesforceService issueAOService) {
        this.issueAOService = issueAOService;
    }

    public boolean isLinkedIssue(Issue issue) {
        // A null issue counts as unlinked, so the service is never queried.
        if (issue == null) {
            return false;
        }
        return issueAOService.isSalesforceIssue(issue.getKey());
    }

}
