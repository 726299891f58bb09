// Stand-in for Jira's IssueEventManager: publishes each issue event to the host's event listeners.
package standin.jira.store;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

public final class IssueEvents implements IssueEventManager {
    private final EventPublisher events;

    public IssueEvents(EventPublisher events) {
        this.events = events;
    }

    public void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser) {
        events.publish(new IssueEvent(issue, params, remoteUser, eventTypeId));
    }
}
