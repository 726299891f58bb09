/*
 * Declares a single factory contract that builds a Jira CreateIssueResource from a request's
 * ContextUriInfo.
 */
package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.rest.v2.issue.CreateIssueResource;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;

public interface ZBeanBuilderFactoryWrapper
{
	CreateIssueResource newCreateIssueResource(final ContextUriInfo contextUriInfo);
}
