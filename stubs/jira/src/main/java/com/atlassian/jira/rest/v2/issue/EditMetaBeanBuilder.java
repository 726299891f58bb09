// Stand-in for Jira REST's EditMetaBeanBuilder: the edit meta-data of an issue; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

/**
 * Keeps none of its arguments and builds nothing, unlike Jira's builder of an issue's edit
 * meta-data.
 */
public class EditMetaBeanBuilder {
    public EditMetaBeanBuilder(
            JiraAuthenticationContext jiraAuthenticationContext,
            FieldLayoutManager fieldLayoutManager,
            VelocityRequestContextFactory velocityRequestContextFactory,
            ContextUriInfo contextUriInfo,
            VersionBeanFactory versionBeanFactory,
            JiraBaseUrls jiraBaseUrls,
            FieldScreenRendererFactory fieldScreenRendererFactory,
            IssueManager issueManager,
            FieldManager fieldManager) {
    }
}
