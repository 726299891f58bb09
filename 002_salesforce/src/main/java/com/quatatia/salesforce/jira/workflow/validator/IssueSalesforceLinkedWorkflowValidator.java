/*
 * Rejects a workflow transition unless the property adapter service reports at least one linked
 * Salesforce entity for the issue being transitioned.
 */
package com.quatatia.salesforce.jira.workflow.validator;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyAdapterService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueSalesforceLinkedWorkflowValidator implements Validator {

	private static final Logger log = LoggerFactory.getLogger(IssueSalesforceLinkedWorkflowValidator.class);

	private final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;

	public IssueSalesforceLinkedWorkflowValidator(ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService) {
		this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
	}

	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
		// The issue is read from the transient vars under "issue"; if that entry is absent, getKey
		// throws a NullPointerException instead of the validation error.
		Issue issue = (Issue) transientVars.get("issue");
		if (!zIssueEntityPropertyAdapterService.hasSfEntities(issue.getKey())) {
			throw new InvalidInputException("Issue is not linked to any Salesforce Object");
		}
	}
}
