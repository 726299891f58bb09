// Stand-in for Jira's ProjectPermissionKey: the key of a project permission.
package com.atlassian.jira.security.plugin;

public record ProjectPermissionKey(String permissionKey) {
}
