// Stand-in for Jira's own pages that change issues and projects, as plain form posts under /jira/standin/ answering
// JSON: each does the change as the signed-in user and publishes the event Jira publishes (README, "Jira's own part").
package standin.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentUpdatedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import standin.jira.store.JiraData;
import standin.jira.store.StoredComment;

final class IssueEndpoints extends HttpServlet {
    private final JiraStandIn jira;

    IssueEndpoints(JiraStandIn jira) {
        this.jira = jira;
    }

    /**
     * These posts need no atl_token, unlike the forms of Jira's own issue and project pages, which
     * refuse a post that lacks a valid XSRF token.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ApplicationUser user = Users.current();
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        JSONObject answer = user == null ? error("Sign in first") : path.length == 0 ? error("No such endpoint")
                : path.length == 1 && path[0].equals("issue") ? create(user, request) : change(user, path, request);
        response.setStatus(answer.has("errors") ? 400 : 200);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }

    private JSONObject create(ApplicationUser user, HttpServletRequest request) {
        JiraData data = jira.getData();
        Project project = data.projects.getProjectObjByKey(request.getParameter("project"));
        IssueInputParameters inputs = inputs(request).setProjectId(project == null ? null : project.getId());
        IssueService.CreateValidationResult validation = data.issues.validateCreate(user, inputs);
        return validation.isValid() ? issue(data.issues.create(user, validation).getIssue()) : errors(validation.getErrorCollection());
    }

    private JSONObject change(ApplicationUser user, String[] path, HttpServletRequest request) {
        JiraData data = jira.getData();
        String name = request.getParameter("name");
        if (path[0].equals("project") && path.length == 3) {
            Project project = data.projects.getProjectObjByKey(path[1]);
            if (project == null) {
                return error("No project " + path[1]);
            }
            if (path[2].equals("delete")) {
                data.projects.deleteProject(project);
                events().publish(new ProjectDeletedEvent(user, project));
            } else if (path[2].equals("key")) {
                Project old = data.projects.changeKey(project, request.getParameter("key"));
                data.issues.rekey(project);
                events().publish(new ProjectUpdatedEvent(user, project, old));
            }
            return new JSONObject().put("key", project.getKey());
        }
        if ((path[0].equals("version") || path[0].equals("component")) && path.length == 2) {
            Object old = data.projects.getProjectObjects().stream()
                    .flatMap(p -> Stream.concat(p.getVersions().stream(), p.getProjectComponents().stream()))
                    .filter(item -> (item instanceof Version v ? v.getId() : ((ProjectComponent) item).getId()).toString().equals(path[1])
                            && item instanceof Version == path[0].equals("version"))
                    .findFirst().orElse(null);
            Object renamed = old == null ? null : data.projects.rename(old, name);
            if (renamed == null) {
                return error("No " + path[0] + " " + path[1]);
            }
            data.issues.replace(old, renamed);
            events().publish(renamed instanceof Version v ? new VersionUpdatedEvent(v, (Version) old)
                    : new ProjectComponentUpdatedEvent((ProjectComponent) renamed, (ProjectComponent) old));
            return new JSONObject().put("name", name);
        }
        if (path[0].equals("comment") && path.length == 2) {
            StoredComment comment = data.issues.comment(Long.valueOf(path[1]));
            if (comment == null) {
                return error("No comment " + path[1]);
            }
            comment.edit(user, request.getParameter("body"));
            publish(comment.getIssue(), user, comment, EventType.ISSUE_COMMENT_EDITED_ID);
            return new JSONObject().put("id", comment.getId());
        }
        MutableIssue issue = path[0].equals("issue") && path.length == 3 ? data.issues.getIssueObject(path[1]) : null;
        if (issue == null) {
            return error("No such issue or endpoint");
        }
        switch (path[2]) {
            case "edit" -> {
                IssueService.UpdateValidationResult validation = data.issues.validateUpdate(user, issue.getId(), inputs(request));
                if (!validation.isValid()) {
                    return errors(validation.getErrorCollection());
                }
                data.issues.update(user, validation);
            }
            case "transition" -> {
                IssueService.TransitionValidationResult validation = data.issues.validateTransition(user, issue.getId(),
                        Integer.parseInt(request.getParameter("action")), inputs(request));
                if (!validation.isValid()) {
                    return errors(validation.getErrorCollection());
                }
                data.issues.transition(user, validation);
            }
            case "assign" -> data.issues.assign(user, issue, jira.getUsers().get(request.getParameter("assignee")));
            case "comment" -> {
                StoredComment comment = data.issues.addComment(issue, user, request.getParameter("body"));
                publish(issue, user, comment, EventType.ISSUE_COMMENTED_ID);
                return issue(issue).put("comment", comment.getId());
            }
            case "delete" -> data.issues.delete(issue);
            default -> {
                return error("No such endpoint");
            }
        }
        return issue(issue);
    }

    private EventPublisher events() {
        return (EventPublisher) jira.getHostServices().get(EventPublisher.class);
    }

    private void publish(Issue issue, ApplicationUser user, StoredComment comment, Long eventTypeId) {
        events().publish(new IssueEvent(issue, user, comment, null, new HashMap<>(), eventTypeId));
    }

    /** The issue's fields from the form: the ones given, versions and components as ids separated by commas. */
    private IssueInputParameters inputs(HttpServletRequest request) {
        IssueInputParameters inputs = jira.getData().issues.newIssueInputParameters();
        Map<String, String[]> form = request.getParameterMap();
        form.forEach((field, values) -> {
            String value = values[0];
            switch (field) {
                case "issuetype" -> inputs.setIssueTypeId(value);
                case "summary" -> inputs.setSummary(value);
                case "description" -> inputs.setDescription(value);
                case "assignee" -> inputs.setAssigneeId(value);
                case "priority" -> inputs.setPriorityId(value);
                case "duedate" -> inputs.setDueDate(value);
                case "comment" -> inputs.setComment(value);
                case "fixVersions" -> inputs.setFixVersionIds(ids(value));
                case "versions" -> inputs.setAffectedVersionIds(ids(value));
                case "components" -> inputs.setComponentIds(ids(value));
                default -> {
                    if (field.startsWith("customfield_")) {
                        inputs.addCustomFieldValue(field, values);
                    }
                }
            }
        });
        return inputs;
    }

    private static Long[] ids(String value) {
        return value.isBlank() ? new Long[0] : Arrays.stream(value.split(",")).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
    }

    private static JSONObject issue(Issue issue) {
        return new JSONObject().put("id", issue.getId()).put("key", issue.getKey());
    }

    private static JSONObject errors(ErrorCollection errors) {
        return new JSONObject().put("errors", new JSONObject(errors.getErrors())).put("errorMessages", errors.getErrorMessages());
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("errors", new JSONObject()).put("errorMessages", new String[] {message});
    }
}
