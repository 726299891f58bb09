// Stand-in for Jira's RendererManager: the text renderers by type (standin.jira.store.WikiRenderer).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);

    String getRenderedContent(String rendererType, String text, IssueRenderContext context);
}
