/*
 * Declares loading an issue's Salesforce properties and checking whether that issue has
 * attachments.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.jira.service.results.SfPropertiesCollectionResult;

public interface SalesforcePropertiesService {
	public SfPropertiesCollectionResult loadProperties(Issue issue);
	public boolean hasAttachments(Issue issue);
}
