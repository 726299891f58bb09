/*
 * A workflow condition that lets a transition pass only when the adapter service reports
 * Salesforce entities for the issue being transitioned. The workflow args and the property set are
 * not consulted.
 */
package com.quatatia.salesforce.jira.workflow.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyAdapterService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueSalesforceLinkedWorkflowCondition extends AbstractJiraCondition {

    private static final Logger log = LoggerFactory.getLogger(IssueSalesforceLinkedWorkflowCondition.class);
    private final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;

    public IssueSalesforceLinkedWorkflowCondition(ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService) {
        this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
    }

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
        Issue issue = getIssue(transientVars);
        // The result depends only on the issue key; whatever hasSfEntities returns for that key
        // decides the condition.
        return zIssueEntityPropertyAdapterService.hasSfEntities(issue.getKey());
    }

}
