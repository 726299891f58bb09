// Stand-in for Jira's Issue: what the plug-in reads of an issue (standin.jira.store.StoredIssue).
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    String getDescription();

    String getEnvironment();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    ApplicationUser getReporterUser();

    ApplicationUser getCreator();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    IssueType getIssueTypeObject();

    String getIssueTypeId();

    Status getStatusObject();

    Priority getPriorityObject();

    Resolution getResolutionObject();

    Project getProjectObject();

    Long getProjectId();

    Collection<Version> getAffectedVersions();

    Collection<Version> getFixVersions();

    Collection<ProjectComponent> getComponentObjects();

    Collection<Attachment> getAttachments();

    Set<Label> getLabels();

    Object getCustomFieldValue(CustomField customField);

    Long getEstimate();

    Long getOriginalEstimate();

    Long getTimeSpent();

    Long getVotes();

    Long getWatches();

    IssueRenderContext getIssueRenderContext();
}
