// Stand-in for Jira REST's ProjectRoleBeanFactoryImpl: project roles as Jira's REST API writes them; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue.project;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;

public class ProjectRoleBeanFactoryImpl implements ProjectRoleBeanFactory {
    public ProjectRoleBeanFactoryImpl(
            JiraBaseUrls jiraBaseUrls,
            AvatarService avatarService,
            ContextUriInfo contextUriInfo) {
    }
}
