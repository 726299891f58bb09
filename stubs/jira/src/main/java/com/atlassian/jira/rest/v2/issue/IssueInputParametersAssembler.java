// Stand-in for Jira REST's IssueInputParametersAssembler: turns an issue request into issue input parameters; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.DCFeatureLicenseChecker;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rest.v2.issue.version.VersionBeanFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.workflow.WorkflowManager;

/**
 * Keeps none of its arguments and has no methods, so it turns no request into input parameters,
 * unlike Jira's assembler, which uses these services for that.
 */
public class IssueInputParametersAssembler {
    public IssueInputParametersAssembler(
            IssueService issueService,
            FieldManager fieldManager,
            ProjectManager projectManager,
            ConstantsManager constantsManager,
            FieldLayoutManager fieldLayoutManager,
            JiraAuthenticationContext jiraAuthenticationContext,
            PermissionManager permissionManager,
            VersionBeanFactory versionBeanFactory,
            VelocityRequestContextFactory velocityRequestContextFactory,
            JiraBaseUrls jiraBaseUrls,
            FieldScreenRendererFactory fieldScreenRendererFactory,
            WorkflowManager workflowManager,
            IssueFactory issueFactory,
            IssueSecurityLevelManager issueSecurityLevelManager,
            IssueManager issueManager,
            DCFeatureLicenseChecker dCFeatureLicenseChecker) {
    }
}
