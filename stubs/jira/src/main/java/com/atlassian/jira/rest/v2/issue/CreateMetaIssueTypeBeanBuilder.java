// Stand-in for Jira REST's CreateMetaIssueTypeBeanBuilder: the issue types of a project's create meta-data; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.rest.v2.issue.context.ContextUriInfo;

public class CreateMetaIssueTypeBeanBuilder {
    public CreateMetaIssueTypeBeanBuilder(
            ProjectManager projectManager,
            ContextUriInfo contextUriInfo,
            IssueTypeSchemeManager issueTypeSchemeManager,
            JiraBaseUrls baseUrls,
            String projectIdOrKey,
            BeanBuilderFactory beanBuilderFactory) {
    }
}
