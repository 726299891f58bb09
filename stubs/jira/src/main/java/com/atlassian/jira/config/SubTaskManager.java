// Stand-in for Jira's SubTaskManager: sub-tasks and their issue types.
package com.atlassian.jira.config;

public interface SubTaskManager {
}
