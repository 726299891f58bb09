// Stand-in for Jira's JiraEvent: the marker type of Jira's events (the plug-in takes only its class loader).
package com.atlassian.jira.event;

public interface JiraEvent {
}
