// Stand-in for Jira REST's ProjectBeanFactoryImpl: projects as Jira's REST API writes them; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue.project;

import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.ResourceUriBuilder;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;

/**
 * Keeps none of its arguments and builds no project beans, unlike Jira's factory, which turns
 * projects into REST JSON.
 */
public class ProjectBeanFactoryImpl implements ProjectBeanFactory {
    public ProjectBeanFactoryImpl(
            VersionBeanFactory versionBeanFactory,
            ContextUriInfo contextUriInfo,
            ResourceUriBuilder resourceUriBuilder,
            ProjectRoleService projectRoleService,
            JiraAuthenticationContext jiraAuthenticationContext,
            UserManager userManager,
            JiraBaseUrls jiraBaseUrls,
            ProjectManager projectManager,
            ProjectRoleBeanFactory projectRoleBeanFactory) {
    }
}
