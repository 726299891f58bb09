// Stand-in for Jira's ProjectRole: a project role by id and name.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();
}
