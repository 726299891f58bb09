// Stand-in for Jira's ProjectRoleService: project roles as a user may see and change them.
package com.atlassian.jira.bc.projectroles;

public interface ProjectRoleService {
}
