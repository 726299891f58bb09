// Stand-in for Jira's IssueTypeSchemeManager: the issue types each project offers.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.Collection;

public interface IssueTypeSchemeManager {
    Collection<IssueType> getIssueTypesForProject(Project project);
}
