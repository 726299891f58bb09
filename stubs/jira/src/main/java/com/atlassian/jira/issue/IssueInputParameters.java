// Stand-in for Jira's IssueInputParameters: the field values of an issue create, edit or transition.
package com.atlassian.jira.issue;

import java.util.Map;

/**
 * Declares only part of Jira's issue input setters; all but the last two return the parameters, so
 * calls can chain.
 */
public interface IssueInputParameters {
    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setDescription(String description);

    IssueInputParameters setAssigneeId(String assigneeName);

    IssueInputParameters setReporterId(String reporterName);

    IssueInputParameters setComment(String comment);

    IssueInputParameters setFixVersionIds(Long... ids);

    IssueInputParameters setAffectedVersionIds(Long... ids);

    IssueInputParameters setComponentIds(Long... ids);

    IssueInputParameters setDueDate(String dueDate);

    IssueInputParameters setPriorityId(String priorityId);

    IssueInputParameters setResolutionId(String resolutionId);

    IssueInputParameters setStatusId(String statusId);

    IssueInputParameters addCustomFieldValue(String customFieldId, String... values);

    void setFieldValuesHolder(Map<String, Object> fieldValuesHolder);

    void setRetainExistingValuesWhenParameterNotProvided(boolean retain);
}
