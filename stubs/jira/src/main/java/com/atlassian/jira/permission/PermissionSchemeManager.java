// Stand-in for Jira's PermissionSchemeManager: the permission schemes of projects.
package com.atlassian.jira.permission;

public interface PermissionSchemeManager {
}
