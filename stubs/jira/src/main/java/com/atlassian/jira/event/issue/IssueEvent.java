// Stand-in for Jira's IssueEvent: an issue event of a type, with its parameters, the user who caused it, the comment
// it carries, its change log (the ChangeGroup row of the fields it changed) and when it happened.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

public class IssueEvent {
    private final Issue issue;
    private final Map<String, Object> params;
    private final ApplicationUser user;
    private final Long eventTypeId;
    private final Comment comment;
    private final GenericValue changeLog;
    private final Date time = new Date();

    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId) {
        this(issue, user, null, null, params, eventTypeId);
    }

    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, GenericValue changeLog, Map<String, Object> params,
                      Long eventTypeId) {
        this.issue = issue;
        this.params = params;
        this.user = user;
        this.eventTypeId = eventTypeId;
        this.comment = comment;
        this.changeLog = changeLog;
    }

    public Issue getIssue() {
        return issue;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public Comment getComment() {
        return comment;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }

    public Date getTime() {
        return time;
    }
}
