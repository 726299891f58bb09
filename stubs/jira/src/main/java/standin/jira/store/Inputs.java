// Stand-in for Jira's IssueInputParameters: the values given to a create, edit or transition.
package standin.jira.store;

import com.atlassian.jira.issue.IssueInputParameters;
import java.util.LinkedHashMap;
import java.util.Map;

final class Inputs implements IssueInputParameters {
    final Map<String, Object> values = new LinkedHashMap<>();
    final Map<String, String[]> customFields = new LinkedHashMap<>();

    private Inputs set(String field, Object value) {
        if (value != null) {
            values.put(field, value);
        }
        return this;
    }

    public IssueInputParameters setProjectId(Long projectId) {
        return set("pid", projectId);
    }

    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return set("issuetype", issueTypeId);
    }

    public IssueInputParameters setSummary(String summary) {
        return set("summary", summary);
    }

    public IssueInputParameters setDescription(String description) {
        return set("description", description);
    }

    public IssueInputParameters setAssigneeId(String assigneeName) {
        return set("assignee", assigneeName);
    }

    public IssueInputParameters setReporterId(String reporterName) {
        return set("reporter", reporterName);
    }

    public IssueInputParameters setComment(String comment) {
        return set("comment", comment);
    }

    public IssueInputParameters setFixVersionIds(Long... ids) {
        return set("fixVersions", ids);
    }

    public IssueInputParameters setAffectedVersionIds(Long... ids) {
        return set("versions", ids);
    }

    public IssueInputParameters setComponentIds(Long... ids) {
        return set("components", ids);
    }

    public IssueInputParameters setDueDate(String dueDate) {
        return set("duedate", dueDate);
    }

    public IssueInputParameters setPriorityId(String priorityId) {
        return set("priority", priorityId);
    }

    public IssueInputParameters setResolutionId(String resolutionId) {
        return set("resolution", resolutionId);
    }

    public IssueInputParameters setStatusId(String statusId) {
        return set("status", statusId);
    }

    public IssueInputParameters addCustomFieldValue(String customFieldId, String... values) {
        customFields.put(customFieldId, values);
        return this;
    }

    /** The built-in values Jira would take from the holder are the ones set above; the holder is kept as given. */
    public void setFieldValuesHolder(Map<String, Object> fieldValuesHolder) {
        fieldValuesHolder.forEach(values::putIfAbsent);
    }

    /** Values not given always keep the issue's current ones on the stand-in. */
    public void setRetainExistingValuesWhenParameterNotProvided(boolean retain) {
    }

    String text(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }
}
