// Stand-in for Jira's JiraDataType: the kind of value a JQL function returns.
package com.atlassian.jira;

public interface JiraDataType {
}
