// Stand-in for Jira REST's DefaultFieldMetaBeanHelper: the default values of a project's and issue type's fields; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.config.DCFeatureLicenseChecker;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;

public class DefaultFieldMetaBeanHelper {
    public DefaultFieldMetaBeanHelper(
            Project project,
            IssueType issueType,
            IssueSecurityLevelManager issueSecurityLevelManager,
            DCFeatureLicenseChecker dCFeatureLicenseChecker) {
    }
}
