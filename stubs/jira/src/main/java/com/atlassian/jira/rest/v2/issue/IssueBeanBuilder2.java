// Stand-in for Jira REST's IssueBeanBuilder2: builds issues as Jira's REST API writes them; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinksBeanBuilderFactory;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import javax.ws.rs.core.UriBuilder;

/**
 * Keeps none of its arguments and has no build methods, unlike Jira's issue bean builder.
 */
public class IssueBeanBuilder2 {
    public IssueBeanBuilder2(
            FieldLayoutManager fieldLayoutManager,
            JiraAuthenticationContext jiraAuthenticationContext,
            FieldManager fieldManager,
            ResourceUriBuilder resourceUriBuilder,
            BeanBuilderFactory beanBuilderFactory,
            IncludedFields includedFields,
            IssueLinksBeanBuilderFactory issueLinksBeanBuilderFactory,
            IssueWorkflowManager issueWorkflowManager,
            UriBuilder baseUriBuilder,
            String expand) {
    }
}
