// Stand-in for Jira's issue pages, in plain forms: the issue page /browse/<KEY> with the plug-in's custom field values
// (each through its field's view) and web panels and items (WebFragments), the issue search /issues/?jql=<JQL> (JSON:
// the keys found, or the JQL errors), a plug-in custom field's configuration page
// /secure/admin/ConfigureCustomField!default.jspa?customFieldId=<id> (its type's configuration items, each with its
// edit link and the admin's XSRF token), and the transition of an issue,
// POST /secure/WorkflowUIDispatcher.jspa?id=<issue id>&action=<action id>&atl_token=...
package standin.jira;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.bean.PagerFilter;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

final class IssuePages extends HttpServlet {
    private final JiraStandIn jira;
    private final WebFragments webFragments;

    IssuePages(JiraStandIn jira) {
        this.jira = jira;
        this.webFragments = new WebFragments(jira);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getServletPath().equals("/issues")) {
            search(request.getParameter("jql"), response);
            return;
        }
        if (request.getServletPath().startsWith("/secure/admin/")) {
            configuration(request.getParameter("customFieldId"), response);
            return;
        }
        Issue issue = issues().getIssueObject(String.valueOf(request.getPathInfo()).substring(1));
        if (issue == null) {
            response.sendError(404);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>" + issue.getKey() + " " + issue.getSummary() + "</h1>\n");
        for (CustomField field : jira.getFieldTypes().fields()) {
            page.append("<div id=\"").append(field.getId()).append("\"><strong>").append(field.getFieldName()).append("</strong> ")
                    .append(jira.getFieldTypes().view(field, issue)).append("</div>\n");
        }
        page.append(webFragments.render(issue, request));
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.append("</body></html>").toString());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (Users.current() == null || !jira.getUsers().validateToken(request, request.getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY))) {
            response.sendError(403, "XSRF Security Token Missing");
            return;
        }
        Issue issue = issues().getIssueObject(Long.valueOf(request.getParameter("id")));
        try {
            String refusal = jira.getWorkflows().transition(issue, Integer.parseInt(request.getParameter("action")));
            if (refusal != null) {
                response.sendError(400, refusal);
                return;
            }
        } catch (Exception e) {
            throw new IOException("Transition of " + issue.getKey() + " failed", e);
        }
        response.sendRedirect(request.getContextPath() + "/browse/" + issue.getKey());
    }

    private void configuration(String customFieldId, HttpServletResponse response) throws IOException {
        CustomField field = jira.getFieldTypes().fields().stream().filter(f -> f.getIdAsLong().toString().equals(customFieldId))
                .findFirst().orElse(null);
        if (!jira.getUsers().isAdmin(Users.current()) || field == null) {
            response.sendError(field == null ? 404 : 403);
            return;
        }
        FieldConfig config = () -> field;
        StringBuilder page = new StringBuilder("<html><body><h1>" + field.getFieldName() + "</h1>\n");
        for (FieldConfigItemType item : field.getCustomFieldType().getConfigurationItemTypes()) {
            // The edit link passes the custom field's own id as fieldConfigId, unlike Jira, where
            // each configuration of a custom field has an id of its own that this parameter
            // carries.
            page.append("<div><strong>").append(item.getDisplayName()).append("</strong> ").append(item.getViewHtml(config, null))
                    .append(" <a href=\"").append(jira.getBaseUrl()).append("/secure/").append(item.getBaseEditUrl())
                    .append("?fieldConfigId=").append(field.getIdAsLong()).append("&atl_token=").append(Users.token())
                    .append("\">Edit</a></div>\n");
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.append("</body></html>").toString());
    }

    private void search(String jql, HttpServletResponse response) throws IOException {
        SearchService search = (SearchService) jira.getHostServices().get(SearchService.class);
        SearchService.ParseResult parsed = search.parseQuery(Users.current(), jql);
        JSONObject answer = new JSONObject();
        response.setContentType("application/json;charset=UTF-8");
        if (!parsed.isValid()) {
            response.setStatus(400);
            answer.put("errorMessages", parsed.getErrors().getErrorMessages());
        } else {
            try {
                answer.put("issues", search.search(Users.current(), parsed.getQuery(), new PagerFilter(0, Integer.MAX_VALUE))
                        .getResults().stream().map(Issue::getKey).toList());
            } catch (Exception e) {
                throw new IOException("Search failed: " + jql, e);
            }
        }
        response.getWriter().write(answer.toString());
    }

    private IssueManager issues() {
        return (IssueManager) jira.getHostServices().get(IssueManager.class);
    }
}
