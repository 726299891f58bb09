// Stand-in for a Jira issue of the host's in-memory data: its fields, comments, attachments and history.
package standin.jira.store;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps an issue's fields as package-visible state that other store classes set directly. Only the
 * status is held as an id, and it is looked up through the shared Projects on each read.
 */
public final class StoredIssue implements MutableIssue {
    private final Long id;
    String key;
    private final Project project;
    private final ApplicationUser creator;
    private final Timestamp created = now();
    private final Projects projects;
    final List<StoredComment> comments = new CopyOnWriteArrayList<>();
    final List<Attachment> attachments = new CopyOnWriteArrayList<>();
    final List<ChangeItemBean> history = new CopyOnWriteArrayList<>();
    final Map<String, String> customFieldValues = new ConcurrentHashMap<>();
    final Set<Label> labels = new LinkedHashSet<>();
    IssueType issueType;
    String summary;
    String description;
    String environment;
    String statusId = Projects.OPEN.getId();
    Priority priority = Projects.MEDIUM;
    Resolution resolution;
    ApplicationUser assignee;
    ApplicationUser reporter;
    Timestamp updated = created;
    Timestamp dueDate;
    Timestamp resolutionDate;
    List<Version> affectedVersions = List.of();
    List<Version> fixVersions = List.of();
    List<ProjectComponent> components = List.of();

    StoredIssue(Long id, String key, Project project, ApplicationUser creator, Projects projects) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.creator = creator;
        this.projects = projects;
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironment() {
        return environment;
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public ApplicationUser getReporterUser() {
        return reporter;
    }

    public ApplicationUser getCreator() {
        return creator;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public IssueType getIssueTypeObject() {
        return issueType;
    }

    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
    }

    public Status getStatusObject() {
        return projects.status(statusId);
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public Priority getPriorityObject() {
        return priority;
    }

    public Resolution getResolutionObject() {
        return resolution;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project.getId();
    }

    public Collection<Version> getAffectedVersions() {
        return affectedVersions;
    }

    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public Collection<ProjectComponent> getComponentObjects() {
        return components;
    }

    public Collection<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public Set<Label> getLabels() {
        return labels;
    }

    public Object getCustomFieldValue(CustomField customField) {
        // Custom field values are kept and returned as strings, while Jira returns a value typed
        // by the field, such as an option or a number.
        return customFieldValues.get(customField.getId());
    }

    /** The stand-in keeps no time tracking, votes or watchers. */
    public Long getEstimate() {
        return null;
    }

    public Long getOriginalEstimate() {
        return null;
    }

    public Long getTimeSpent() {
        return null;
    }

    public Long getVotes() {
        return 0L;
    }

    public Long getWatches() {
        return 0L;
    }

    public IssueRenderContext getIssueRenderContext() {
        return new IssueRenderContext(this);
    }

    /**
     * The values of the fields a change log records, as text, by the name Jira's change items give them: the field id,
     * but "Fix Version", "Version" and "Component" for versions and components (custom fields by their id).
     */
    Map<String, String> fieldValues() {
        Map<String, String> values = new TreeMap<>(customFieldValues);
        values.put("issuetype", issueType == null ? null : issueType.getName());
        values.put("summary", summary);
        values.put("description", description);
        values.put("assignee", assignee == null ? null : assignee.getName());
        values.put("priority", priority == null ? null : priority.getName());
        values.put("status", statusId);
        values.put("resolution", resolution == null ? null : resolution.getName());
        values.put("duedate", dueDate == null ? null : dueDate.toString());
        values.put("Fix Version", names(fixVersions));
        values.put("Version", names(affectedVersions));
        values.put("Component", components.stream().map(ProjectComponent::getName).collect(Collectors.joining(", ")));
        return values;
    }

    private static String names(List<Version> versions) {
        return versions.stream().map(Version::getName).collect(Collectors.joining(", "));
    }

    /** The comments on this issue, oldest first. */
    public List<StoredComment> getComments() {
        return comments;
    }

    /** The field changes recorded on this issue, oldest first. */
    public List<ChangeItemBean> getHistory() {
        return history;
    }
}
