// Stand-in for Jira's issue services (IssueManager, IssueService, IssueFinder, IssueUpdater and the version and
// component look-ups) over the host's in-memory issues. Creating, editing, assigning, transitioning and deleting an issue
// publishes the event Jira publishes, with the change log of the fields changed.
package standin.jira.store;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssuePreDeleteEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.IssueFinder;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.ofbiz.core.entity.GenericValue;
import standin.jira.Users;

public final class Issues implements IssueManager, IssueService, IssueFinder, IssueUpdater, VersionManager, ProjectComponentManager,
        WorkflowManager {
    /**
     * The workflow every issue follows: action id, name, the statuses it starts from, the status it leads to, and the
     * event it fires.
     */
    public record Transition(int id, String name, Set<String> from, String to, Long event) {
    }

    public static final List<Transition> WORKFLOW = List.of(
            new Transition(4, "Start Progress", Set.of("1", "4"), Projects.IN_PROGRESS.getId(), EventType.ISSUE_WORKSTARTED_ID),
            new Transition(5, "Resolve Issue", Set.of("1", "3", "4"), Projects.RESOLVED.getId(), EventType.ISSUE_RESOLVED_ID),
            new Transition(2, "Close Issue", Set.of("1", "3", "4", "5"), Projects.CLOSED.getId(), EventType.ISSUE_CLOSED_ID),
            new Transition(3, "Reopen Issue", Set.of("5", "6"), Projects.REOPENED.getId(), EventType.ISSUE_REOPENED_ID));

    public final ChangeLogs changeLogs = new ChangeLogs();
    private Consumer<Object> events = event -> { };

    private final Map<Long, StoredIssue> issues = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, AtomicLong> numbers = new ConcurrentHashMap<>();
    private final Projects projects;
    private final Function<String, ApplicationUser> users;

    public Issues(Projects projects, Function<String, ApplicationUser> users) {
        this.projects = projects;
        this.users = users;
    }

    /** Sends the issue events to the host's event publisher. */
    public void publishTo(Consumer<Object> events) {
        this.events = events;
    }

    public MutableIssue getIssueObject(Long id) {
        return id == null ? null : issues.get(id);
    }

    public MutableIssue getIssueObject(String key) {
        return issues.values().stream().filter(issue -> issue.getKey().equals(key)).findFirst().orElse(null);
    }

    /**
     * Keys from before a rekey are not kept here, so this matches getIssueObject(String); in Jira
     * getIssueObject also finds an issue by a former key and this method does not.
     */
    public MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        return issues.values().stream().filter(issue -> issue.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public List<Issue> getIssueObjects(Collection<Long> ids) {
        return ids.stream().map(issues::get).filter(issue -> issue != null).collect(Collectors.toList());
    }

    public Collection<Long> getIssueIdsForProject(Long projectId) {
        return ids(issue -> issue.getProjectId().equals(projectId));
    }

    public Set<String> getKeysOfMissingIssues(Collection<String> keys) {
        return keys.stream().filter(key -> getIssueObject(key) == null).collect(Collectors.toSet());
    }

    public boolean isExistingIssueKey(String key) {
        return getIssueObject(key) != null;
    }

    /**
     * No browse permission is checked here, unlike Jira's finder, which reports an issue the user
     * may not see as an error.
     */
    public Issue findIssue(String issueIdOrKey, ErrorCollection errors) {
        Issue issue = issueIdOrKey != null && issueIdOrKey.matches("\\d+")
                ? getIssueObject(Long.valueOf(issueIdOrKey)) : getIssueObject(issueIdOrKey);
        if (issue == null) {
            errors.addErrorMessage("Issue Does Not Exist: " + issueIdOrKey);
        }
        return issue;
    }

    public Collection<Long> getIssueIdsWithAffectsVersion(Version version) {
        return ids(issue -> issue.affectedVersions.contains(version));
    }

    public Collection<Long> getIssueIdsWithFixVersion(Version version) {
        return ids(issue -> issue.fixVersions.contains(version));
    }

    public Collection<Long> getIssueIdsWithComponent(ProjectComponent component) {
        return ids(issue -> issue.components.contains(component));
    }

    private Collection<Long> ids(Predicate<StoredIssue> test) {
        return issues.values().stream().filter(test).map(StoredIssue::getId).collect(Collectors.toList());
    }

    public IssueResult getIssue(ApplicationUser user, String key) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        return new IssueResult((MutableIssue) findIssue(key, errors), errors);
    }

    public IssueInputParameters newIssueInputParameters() {
        return new Inputs();
    }

    /**
     * No project permission is checked here, in validateUpdate or in validateTransition, while
     * Jira requires the create, edit and transition issue permissions.
     */
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        Inputs inputs = (Inputs) parameters;
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (projects.getProjectObj((Long) inputs.values.get("pid")) == null) {
            errors.addError("project", "Specify a valid project.");
        }
        if (inputs.text("summary") == null || inputs.text("summary").isBlank()) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (projects.getIssueType(inputs.text("issuetype")) == null) {
            errors.addError("issuetype", "Specify a valid issue type.");
        }
        check(inputs, errors);
        return new CreateValidationResult(parameters, inputs.values, errors);
    }

    public IssueResult create(ApplicationUser user, CreateValidationResult validation) {
        Inputs inputs = (Inputs) validation.getParameters();
        Project project = projects.getProjectObj((Long) inputs.values.get("pid"));
        long number = numbers.computeIfAbsent(project.getId(), id -> new AtomicLong()).incrementAndGet();
        StoredIssue issue = new StoredIssue(ids.incrementAndGet(), project.getKey() + "-" + number, project, user, projects);
        issue.reporter = user;
        apply(issue, inputs, user);
        issues.put(issue.getId(), issue);
        events.accept(new IssueEvent(issue, user, null, null, new HashMap<>(), EventType.ISSUE_CREATED_ID));
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        MutableIssue issue = (MutableIssue) findIssue(String.valueOf(issueId), errors);
        Inputs inputs = (Inputs) parameters;
        if ("".equals(inputs.text("summary"))) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        check(inputs, errors);
        return new UpdateValidationResult(issue, parameters, inputs.values, errors);
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult validation) {
        StoredIssue issue = (StoredIssue) validation.getIssue();
        Map<String, String> before = issue.fieldValues();
        int comments = issue.comments.size();
        apply(issue, (Inputs) validation.getParameters(), user);
        changed(issue, user, before, comments, EventType.ISSUE_UPDATED_ID);
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
                                                         IssueInputParameters parameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        StoredIssue issue = (StoredIssue) findIssue(String.valueOf(issueId), errors);
        if (issue != null && transition(issue, actionId) == null) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
                    + ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
        }
        return new TransitionValidationResult(issue, actionId, parameters, ((Inputs) parameters).values, errors);
    }

    public IssueResult transition(ApplicationUser user, TransitionValidationResult validation) {
        StoredIssue issue = (StoredIssue) validation.getIssue();
        Transition transition = transition(issue, validation.getActionId());
        Map<String, String> before = issue.fieldValues();
        int comments = issue.comments.size();
        issue.setStatusId(transition.to());
        boolean done = transition.to().equals(Projects.CLOSED.getId()) || transition.to().equals(Projects.RESOLVED.getId());
        // A resolution given in the inputs is never read by apply; any move to Closed or Resolved
        // sets Done here, while Jira takes the resolution from the input.
        issue.resolution = done ? Projects.DONE : null;
        issue.resolutionDate = done ? StoredIssue.now() : null;
        apply(issue, (Inputs) validation.getParameters(), user);
        changed(issue, user, before, comments, transition.event());
        return new IssueResult(issue, new SimpleErrorCollection());
    }

    /** The workflow every issue follows: at each status, a step with the actions that may leave it. */
    public JiraWorkflow getWorkflow(Issue issue) {
        return status -> new StepDescriptor(WORKFLOW.stream().filter(t -> t.from().contains(status.getId()))
                .map(t -> new ActionDescriptor(t.id(), t.name())).toList());
    }

    /** The action of the workflow that may run on the issue in its status, or null. */
    public Transition transition(Issue issue, int actionId) {
        String status = ((StoredIssue) issue).statusId;
        return WORKFLOW.stream().filter(t -> t.id() == actionId && t.from().contains(status)).findFirst().orElse(null);
    }

    /**
     * Only the change items are recorded and generateChangeItems is ignored; no event is
     * dispatched, while Jira's updater also dispatches the bean's event.
     */
    public void doUpdate(IssueUpdateBean update, boolean generateChangeItems) {
        StoredIssue issue = (StoredIssue) update.getChangedIssue();
        issue.history.addAll(update.getChangeItems());
        issue.updated = StoredIssue.now();
    }

    /** Adds a comment by a user to an issue. */
    public StoredComment addComment(Issue issue, ApplicationUser author, String body) {
        StoredComment comment = new StoredComment(ids.incrementAndGet(), issue, author, body);
        ((StoredIssue) issue).comments.add(comment);
        ((StoredIssue) issue).updated = StoredIssue.now();
        return comment;
    }

    /** The comment of an id, on any issue, or null. */
    public StoredComment comment(Long id) {
        return issues.values().stream().flatMap(issue -> issue.comments.stream())
                .filter(comment -> comment.getId().equals(id)).findFirst().orElse(null);
    }

    public boolean deleteComment(StoredComment comment) {
        return ((StoredIssue) comment.getIssue()).comments.remove(comment);
    }

    /** Assigns the issue to a user (none for null). */
    public void assign(ApplicationUser user, Issue issue, ApplicationUser assignee) {
        StoredIssue stored = (StoredIssue) issue;
        Map<String, String> before = stored.fieldValues();
        stored.assignee = assignee;
        stored.updated = StoredIssue.now();
        changed(stored, user, before, stored.comments.size(), EventType.ISSUE_ASSIGNED_ID);
    }

    public void delete(Issue issue) {
        events.accept(new IssuePreDeleteEvent(issue, Users.current()));
        issues.remove(issue.getId());
        events.accept(new IssueEvent(issue, Users.current(), null, null, new HashMap<>(), EventType.ISSUE_DELETED_ID));
    }

    /** Gives the issues of a project the project's new key, keeping their numbers. */
    public void rekey(Project project) {
        issues.values().stream().filter(issue -> issue.getProjectId().equals(project.getId()))
                .forEach(issue -> issue.key = project.getKey() + issue.key.substring(issue.key.lastIndexOf('-')));
    }

    /** Puts a changed version or component in the place of the one it was, on every issue that has it. */
    public void replace(Object old, Object now) {
        for (StoredIssue issue : issues.values()) {
            issue.fixVersions = swap(issue.fixVersions, old, (Version) (now instanceof Version ? now : null));
            issue.affectedVersions = swap(issue.affectedVersions, old, (Version) (now instanceof Version ? now : null));
            issue.components = swap(issue.components, old, (ProjectComponent) (now instanceof ProjectComponent ? now : null));
        }
    }

    private static <T> List<T> swap(List<T> items, Object old, T now) {
        return now == null ? items : items.stream().map(item -> item.equals(old) ? now : item).toList();
    }

    /**
     * Records the fields changed since before in the history and publishes the event, with the comment added if any; an
     * edit that changed nothing publishes none.
     */
    private void changed(StoredIssue issue, ApplicationUser user, Map<String, String> before, int comments, Long eventTypeId) {
        Map<String, String> after = issue.fieldValues();
        List<ChangeItemBean> items = Stream.concat(before.keySet().stream(), after.keySet().stream()).distinct()
                .filter(field -> !Objects.equals(before.get(field), after.get(field)))
                .map(field -> new ChangeItemBean(field, before.get(field), after.get(field))).toList();
        issue.history.addAll(items);
        GenericValue changeLog = items.isEmpty() ? null : changeLogs.add(issue.getId(), user, items);
        StoredComment comment = issue.comments.size() > comments ? issue.comments.get(issue.comments.size() - 1) : null;
        if (eventTypeId.equals(EventType.ISSUE_UPDATED_ID) && items.isEmpty() && comment == null) {
            return;
        }
        events.accept(new IssueEvent(issue, user, comment, changeLog, new HashMap<>(), eventTypeId));
    }

    private void check(Inputs inputs, SimpleErrorCollection errors) {
        for (String field : List.of("assignee", "reporter")) {
            String name = inputs.text(field);
            if (name != null && !name.isEmpty() && users.apply(name) == null) {
                errors.addError(field, "User '" + name + "' does not exist.");
            }
        }
        if (inputs.text("priority") != null && projects.priority(inputs.text("priority")) == null) {
            errors.addError("priority", "The priority selected is invalid.");
        }
    }

    private void apply(StoredIssue issue, Inputs inputs, ApplicationUser user) {
        Map<String, Object> values = inputs.values;
        if (values.containsKey("issuetype")) issue.issueType = projects.getIssueType(inputs.text("issuetype"));
        if (values.containsKey("summary")) issue.summary = inputs.text("summary");
        if (values.containsKey("description")) issue.description = inputs.text("description");
        if (values.containsKey("assignee")) issue.assignee = users.apply(inputs.text("assignee"));
        if (values.containsKey("reporter") && !inputs.text("reporter").isEmpty()) issue.reporter = users.apply(inputs.text("reporter"));
        if (values.containsKey("priority")) issue.priority = projects.priority(inputs.text("priority"));
        if (values.containsKey("status")) issue.setStatusId(inputs.text("status"));
        if (values.containsKey("duedate")) issue.dueDate = Timestamp.valueOf(LocalDate.parse(inputs.text("duedate")).atStartOfDay());
        if (values.containsKey("fixVersions")) issue.fixVersions = pick(issue.getProjectObject().getVersions(), (Long[]) values.get("fixVersions"), Version::getId);
        if (values.containsKey("versions")) issue.affectedVersions = pick(issue.getProjectObject().getVersions(), (Long[]) values.get("versions"), Version::getId);
        if (values.containsKey("components")) issue.components = pick(issue.getProjectObject().getProjectComponents(), (Long[]) values.get("components"), ProjectComponent::getId);
        inputs.customFields.forEach((id, given) -> issue.customFieldValues.put(id, String.join(",", given)));
        if (values.containsKey("comment") && !inputs.text("comment").isEmpty()) addComment(issue, user, inputs.text("comment"));
        issue.updated = StoredIssue.now();
    }

    private static <T> List<T> pick(Collection<T> all, Long[] ids, Function<T, Long> id) {
        List<Long> wanted = Arrays.asList(ids);
        List<T> picked = new ArrayList<>();
        all.stream().filter(item -> wanted.contains(id.apply(item))).forEach(picked::add);
        return picked;
    }
}
