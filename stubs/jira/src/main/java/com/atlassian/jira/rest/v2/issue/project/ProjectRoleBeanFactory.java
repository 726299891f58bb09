// Stand-in for Jira REST's ProjectRoleBeanFactory: project roles as Jira's REST API writes them.
package com.atlassian.jira.rest.v2.issue.project;

public interface ProjectRoleBeanFactory {
}
