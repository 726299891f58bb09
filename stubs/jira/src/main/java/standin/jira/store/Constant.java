// Stand-in for Jira's statuses, priorities, issue types and resolutions: one constant of the host.
package standin.jira.store;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

public record Constant(String getId, String getName, String getDescription) implements Status, Priority, IssueType, Resolution {
}
