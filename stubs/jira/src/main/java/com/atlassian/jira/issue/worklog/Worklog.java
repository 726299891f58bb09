// Stand-in for Jira's Worklog: time logged on an issue (the stand-in keeps none; issue events carry none).
package com.atlassian.jira.issue.worklog;

public interface Worklog {
}
