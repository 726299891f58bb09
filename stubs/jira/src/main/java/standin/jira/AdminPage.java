// Stand-in for Jira's administration page: the plug-in's admin web sections with the web items whose conditions pass.
package standin.jira;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.jira.PluginDescriptor.Module;

final class AdminPage extends HttpServlet {
    /** Jira's location of the add-ons' sections in its administration menu. */
    static final String LOCATION = "admin_plugins_menu";

    private final JiraStandIn jira;

    AdminPage(JiraStandIn jira) {
        this.jira = jira;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!jira.getUsers().isAdmin(Users.current())) {
            response.sendError(Users.current() == null ? 401 : 403);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>Administration</title></head><body>");
        // Jira orders admin sections and their items by the weight attribute; here they appear in
        // descriptor order.
        for (Module section : jira.getDescriptor().modules("web-section")) {
            if (!LOCATION.equals(section.attr("location"))) {
                continue;
            }
            // Jira shows the translated text for the label's key attribute; this page prints the
            // label element's own text.
            out.println("<h2>" + section.childText("label") + "</h2><ul>");
            String key = LOCATION + "/" + section.key();
            for (Module item : jira.getDescriptor().modules("web-item")) {
                if (key.equals(item.attr("section")) && conditionsPass(item)) {
                    out.println("<li><a id=\"" + item.key() + "\" href=\"" + request.getContextPath() + item.childText("link")
                            + "\">" + item.childText("label") + "</a></li>");
                }
            }
            out.println("</ul>");
        }
        out.println("</body></html>");
    }

    /** Every condition of the item passes for the current user (inverted when invert="true"). */
    private boolean conditionsPass(Module item) throws IOException {
        for (Module condition : item.children("condition")) {
            try {
                // Jira hands a condition its param children through init before asking it; here
                // the condition is only created, never initialised, and its helper gets an empty
                // context.
                AbstractWebCondition check = (AbstractWebCondition) jira.createBean(jira.loadClass(condition.className()));
                boolean shown = check.shouldDisplay(Users.current(), new JiraHelper(new HashMap<>()));
                if (shown == "true".equals(condition.attr("invert"))) {
                    return false;
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return true;
    }
}
