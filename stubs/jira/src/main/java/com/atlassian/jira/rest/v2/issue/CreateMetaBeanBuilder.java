// Stand-in for Jira REST's CreateMetaBeanBuilder: the create meta-data of the projects a user may create issues in; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

public class CreateMetaBeanBuilder {
    public CreateMetaBeanBuilder(
            JiraAuthenticationContext jiraAuthenticationContext,
            ProjectManager projectManager,
            IssueTypeSchemeManager issueTypeSchemeManager,
            PermissionManager permissionManager,
            JiraBaseUrls jiraBaseUrls,
            BeanBuilderFactory beanBuilderFactory) {
    }
}
