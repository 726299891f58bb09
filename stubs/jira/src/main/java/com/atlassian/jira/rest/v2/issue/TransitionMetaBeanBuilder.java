// Stand-in for Jira REST's TransitionMetaBeanBuilder: the meta-data of an issue's transitions; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.workflow.WorkflowManager;

/**
 * Keeps none of its arguments and builds no transition meta-data, unlike Jira's builder.
 */
public class TransitionMetaBeanBuilder {
    public TransitionMetaBeanBuilder(
            FieldScreenRendererFactory fieldScreenRendererFactory,
            JiraAuthenticationContext jiraAuthenticationContext,
            FieldLayoutManager fieldLayoutManager,
            VelocityRequestContextFactory velocityRequestContextFactory,
            ContextUriInfo contextUriInfo,
            VersionBeanFactory versionBeanFactory,
            JiraBaseUrls jiraBaseUrls,
            WorkflowManager workflowManager,
            StatusManager statusManager) {
    }
}
