// Stand-in for Jira's StatusManager: the workflow statuses.
package com.atlassian.jira.config;

public interface StatusManager {
}
