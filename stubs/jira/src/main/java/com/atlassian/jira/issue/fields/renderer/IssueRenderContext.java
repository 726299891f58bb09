// Stand-in for Jira's IssueRenderContext: the issue a text is rendered for.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public record IssueRenderContext(Issue issue) {
}
