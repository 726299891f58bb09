// Stand-in for Jira's RendererManager and its wiki renderer: text is escaped and its line breaks kept, as HTML.
package standin.jira.store;

import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import org.apache.commons.lang3.StringEscapeUtils;

public final class Renderers implements RendererManager, JiraRendererPlugin {
    public JiraRendererPlugin getRendererForType(String rendererType) {
        return this;
    }

    public String getRenderedContent(String rendererType, String text, IssueRenderContext context) {
        return render(text, context);
    }

    public String render(String text, IssueRenderContext context) {
        return text == null ? "" : "<p>" + StringEscapeUtils.escapeHtml4(text).replace("\n", "<br/>\n") + "</p>";
    }
}
