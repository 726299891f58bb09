// Stand-in for Jira's IssueEventManager: fires issue events (standin.jira.store.IssueEvents publishes them).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

public interface IssueEventManager {
    void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser);

    /** An event carrying the comment, worklog and change log it is about (each may be null). */
    void dispatchEvent(Long eventTypeId, Issue issue, ApplicationUser remoteUser, Comment comment, Worklog worklog,
                       GenericValue changelog);
}
