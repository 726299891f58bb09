// Stand-in for Jira's TimeTrackingConfiguration: the time tracking settings (the plug-in only takes it).
package com.atlassian.jira.bc.issue.worklog;

public interface TimeTrackingConfiguration {
}
