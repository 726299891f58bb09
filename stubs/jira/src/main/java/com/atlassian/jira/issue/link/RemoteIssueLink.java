// Stand-in for Jira's RemoteIssueLink: a link from an issue to an outside object.
package com.atlassian.jira.issue.link;

public interface RemoteIssueLink {
}
