// Stand-in for Jira REST's CreateIssueResource: the resource that creates issues; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserProjectHistoryManager;

public class CreateIssueResource {
    public CreateIssueResource(
            JiraAuthenticationContext jiraAuthenticationContext,
            IssueService issueService,
            ResourceUriBuilder resourceUriBuilder,
            SubTaskManager subTaskManager,
            IssueInputParametersAssembler issueInputParametersAssembler,
            UserProjectHistoryManager userProjectHistoryManager) {
    }
}
