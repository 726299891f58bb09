// Stand-in for Jira's web fragments on the issue page: the plug-in's web panels (context provider and view) and the web
// items of the issue operations section (their links), each shown only when its conditions pass for the page's issue
// and user.
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import standin.jira.PluginDescriptor.Module;

/**
 * Renders the issue page's web panels and its operations web items straight from the descriptor.
 * Unlike Jira, panels come in file order, not by weight. Conditions and context providers get no
 * init parameters. A condition's invert attribute is ignored, and nested conditions elements are
 * not read.
 */
final class WebFragments {
    private final JiraStandIn jira;
    private final VelocityEngine velocity = WebworkServlet.classpathVelocity();

    WebFragments(JiraStandIn jira) {
        this.jira = jira;
    }

    /** The HTML of the issue's web panels, then of its operations' web items, for the request's user. */
    String render(Issue issue, HttpServletRequest request) {
        ApplicationUser user = Users.current();
        Map<String, Object> params = new HashMap<>(Map.of("issue", issue, "project", issue.getProjectObject(), "req", request,
                "baseurl", jira.getBaseUrl(), "atl_token", Users.token()));
        if (user != null) {
            params.put("user", user);
        }
        JiraHelper helper = new JiraHelper(params);
        StringWriter out = new StringWriter();
        for (Module panel : jira.getDescriptor().modules("web-panel")) {
            if (shows(panel, user, helper)) {
                Map<String, Object> context = new HashMap<>(params);
                for (Module provider : panel.children("context-provider")) {
                    context.putAll(((AbstractJiraContextProvider) bean(provider)).getContextMap(user, helper));
                }
                String view = panel.children("resource").stream().filter(r -> "view".equals(r.attr("name")))
                        .map(r -> r.attr("location")).findFirst().orElseThrow();
                out.write("<div class=\"web-panel\" id=\"" + panel.key() + "\">\n");
                velocity.getTemplate(view, "UTF-8").merge(new VelocityContext(context), out);
                out.write("</div>\n");
            }
        }
        for (Module item : jira.getDescriptor().modules("web-item")) {
            if ("operations-top-level".equals(item.attr("section")) && shows(item, user, helper)) {
                StringWriter link = new StringWriter();
                velocity.evaluate(new VelocityContext(params), link, item.key(), item.childText("link"));
                out.write("<a class=\"web-item\" id=\"" + item.key() + "\" href=\"" + link + "\">" + item.childText("label") + "</a>\n");
            }
        }
        return out.toString();
    }

    private boolean shows(Module fragment, ApplicationUser user, JiraHelper helper) {
        return fragment.children("condition").stream().allMatch(c -> ((AbstractWebCondition) bean(c)).shouldDisplay(user, helper));
    }

    private Object bean(Module module) {
        try {
            return jira.createBean(jira.loadClass(module.className()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
