// Stand-in for Jira's JiraRendererPlugin: renders a field's text to HTML.
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String text, IssueRenderContext context);
}
