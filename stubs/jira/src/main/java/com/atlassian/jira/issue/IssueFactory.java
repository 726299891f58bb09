// Stand-in for Jira's IssueFactory: makes issue objects.
package com.atlassian.jira.issue;

public interface IssueFactory {
}
