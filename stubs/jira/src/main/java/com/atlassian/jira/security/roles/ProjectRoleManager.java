// Stand-in for Jira's ProjectRoleManager: the host's project roles (standin.jira.store.RestServices).
package com.atlassian.jira.security.roles;

public interface ProjectRoleManager {
    ProjectRole getProjectRole(String name);
}
