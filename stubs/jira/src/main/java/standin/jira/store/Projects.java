// Stand-in for Jira's projects and constants: ProjectManager and ConstantsManager over the host's in-memory data.
package standin.jira.store;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class Projects implements ProjectManager, ConstantsManager {
    public static final Constant OPEN = new Constant("1", "Open", "The issue is open.");
    public static final Constant IN_PROGRESS = new Constant("3", "In Progress", "The issue is being worked on.");
    public static final Constant REOPENED = new Constant("4", "Reopened", "The issue was closed and is open again.");
    public static final Constant RESOLVED = new Constant("5", "Resolved", "The issue is resolved.");
    public static final Constant CLOSED = new Constant("6", "Closed", "The issue is closed.");
    public static final Constant DONE = new Constant("1", "Done", "Work on the issue is complete.");
    public static final Constant MEDIUM = new Constant("3", "Medium", "The default priority.");

    private final Map<Long, StoredProject> projects = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    /**
     * Statuses are a fixed list here, unlike Jira, where an administrator can add or edit them.
     */
    private final List<Status> statuses = List.of(OPEN, IN_PROGRESS, REOPENED, RESOLVED, CLOSED);
    /**
     * Priorities and issue types are likewise fixed lists, not configurable as they are in Jira.
     */
    private final List<Priority> priorities = List.of(new Constant("1", "Highest", "Blocks work."),
            new Constant("2", "High", "Urgent."), MEDIUM, new Constant("4", "Low", "Can wait."));
    private final List<IssueType> issueTypes = List.of(new Constant("10000", "Task", "A task."),
            new Constant("10001", "Bug", "A problem."), new Constant("10002", "Story", "A user story."));

    /** Adds a project; the host starts with project TEST. */
    public StoredProject addProject(String key, String name) {
        // Projects, components and versions all take ids from this one counter, which starts at
        // 10000. TEST therefore gets 10001, and no two of them ever share an id.
        StoredProject project = new StoredProject(ids.incrementAndGet(), key, name);
        projects.put(project.getId(), project);
        return project;
    }

    public ProjectComponent addComponent(Project project, String name, String lead) {
        return ((StoredProject) project).addComponent(ids.incrementAndGet(), name, lead);
    }

    public Version addVersion(Project project, String name) {
        return ((StoredProject) project).addVersion(ids.incrementAndGet(), name);
    }

    public void deleteProject(Project project) {
        projects.remove(project.getId());
    }

    /** Renames a version or component of a project: returns the renamed one, or null if no project has it. */
    public Object rename(Object versionOrComponent, String name) {
        return projects.values().stream().map(project -> project.rename(versionOrComponent, name))
                .filter(renamed -> renamed != null).findFirst().orElse(null);
    }

    /** Changes a project's key: returns the project as it was. */
    public Project changeKey(Project project, String key) {
        StoredProject stored = (StoredProject) project;
        StoredProject old = new StoredProject(stored.getId(), stored.getKey(), stored.getName());
        stored.key = key;
        return old;
    }

    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    public Project getProjectObjByKey(String key) {
        return projects.values().stream().filter(project -> project.getKey().equals(key)).findFirst().orElse(null);
    }

    public List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }

    public Collection<Status> getStatuses() {
        return statuses;
    }

    public Collection<Priority> getPriorities() {
        return priorities;
    }

    public IssueType getIssueType(String id) {
        // This matches a name as well as an id, so "Bug" and "10001" return the same type, whereas
        // ConstantsManager.getIssueType takes an id.
        return issueTypes.stream().filter(type -> type.getId().equals(id) || type.getName().equals(id)).findFirst().orElse(null);
    }

    Status status(String id) {
        return statuses.stream().filter(status -> status.getId().equals(id)).findFirst().orElse(null);
    }

    Priority priority(String id) {
        return priorities.stream().filter(priority -> priority.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<Project> getProjectsByArgs(Collection<String> idsOrKeys) {
        return getProjectObjects().stream().filter(project -> idsOrKeys.contains(String.valueOf(project.getId()))
                || idsOrKeys.contains(project.getKey())).collect(Collectors.toList());
    }
}
