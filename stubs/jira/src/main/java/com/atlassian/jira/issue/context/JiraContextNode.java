// Stand-in for Jira's JiraContextNode: the project context a custom field's options are asked for.
package com.atlassian.jira.issue.context;

public interface JiraContextNode {
}
