// Stand-in for Jira's IssueEventManager: fires issue events (standin.jira.store.IssueEvents publishes them).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

public interface IssueEventManager {
    void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser);
}
