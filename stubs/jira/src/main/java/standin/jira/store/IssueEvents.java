// Stand-in for Jira's IssueEventManager: publishes each issue event to the host's event listeners.
package standin.jira.store;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import java.util.HashMap;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

public final class IssueEvents implements IssueEventManager {
    private final EventPublisher events;

    public IssueEvents(EventPublisher events) {
        this.events = events;
    }

    public void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser) {
        events.publish(new IssueEvent(issue, params, remoteUser, eventTypeId));
    }

    public void dispatchEvent(Long eventTypeId, Issue issue, ApplicationUser remoteUser, Comment comment, Worklog worklog,
                              GenericValue changelog) {
        // The worklog argument is dropped here; Jira puts it on the event.
        events.publish(new IssueEvent(issue, remoteUser, comment, changelog, new HashMap<>(), eventTypeId));
    }
}
