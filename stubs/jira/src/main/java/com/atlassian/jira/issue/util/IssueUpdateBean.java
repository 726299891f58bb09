// Stand-in for Jira's IssueUpdateBean: an issue change to record in its history, with the event to fire.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;

public class IssueUpdateBean {
    private final Issue changedIssue;
    private final Long eventTypeId;
    private final ApplicationUser user;
    private Collection<ChangeItemBean> changeItems = List.of();
    private boolean dispatchEvent;

    /**
     * originalIssue is ignored in this stub; Jira's IssueUpdateBean keeps it and returns it from
     * getOriginalIssue.
     */
    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, ApplicationUser user) {
        this.changedIssue = changedIssue;
        this.eventTypeId = eventTypeId;
        this.user = user;
    }

    public void setChangeItems(Collection<ChangeItemBean> changeItems) {
        this.changeItems = changeItems;
    }

    public void setDispatchEvent(boolean dispatchEvent) {
        this.dispatchEvent = dispatchEvent;
    }

    public Issue getChangedIssue() {
        return changedIssue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    public boolean isDispatchEvent() {
        return dispatchEvent;
    }
}
