// Stand-in for Jira REST's CreateMetaFieldBeanBuilder: the fields of an issue type's create meta-data; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

/**
 * Keeps none of its arguments and has no methods, unlike Jira's builder, which uses them to
 * describe each field for creating issues.
 */
public class CreateMetaFieldBeanBuilder {
    public CreateMetaFieldBeanBuilder(
            FieldLayoutManager fieldLayoutManager,
            Project project,
            IssueType issueType,
            IssueFactory issueFactory,
            ApplicationUser user,
            VersionBeanFactory versionBeanFactory,
            VelocityRequestContextFactory velocityRequestContextFactory,
            JiraBaseUrls baseUrls,
            PermissionManager permissionManager,
            FieldScreenRendererFactory fieldScreenRendererFactory,
            JiraAuthenticationContext authContext,
            FieldManager fieldManager,
            DefaultFieldMetaBeanHelper defaultFieldMetaBeanHelper) {
    }
}
