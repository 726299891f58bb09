// Stand-in for Jira's IssuePreDeleteEvent: published before an issue is deleted, while it can still be read.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public class IssuePreDeleteEvent {
    private final Issue issue;
    private final ApplicationUser user;
    private final Date time = new Date();

    public IssuePreDeleteEvent(Issue issue, ApplicationUser user) {
        this.issue = issue;
        this.user = user;
    }

    public Issue getIssue() {
        return issue;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Date getTime() {
        return time;
    }
}
