// Stand-in for Jira's PermissionManager: who may do what in a project (standin.jira.store.RestServices).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user);

    boolean hasPermission(int permissionId, Issue issue, ApplicationUser user);
}
