// Stand-in for Jira's EventTypeManager: Jira's own issue event types and those added, in memory.
package standin.jira.store;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class EventTypes implements EventTypeManager {
    private final Map<Long, EventType> types = new ConcurrentSkipListMap<>();

    public EventTypes() {
        String[] names = {"Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed",
                "Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged on Issue",
                "Work Started on Issue", "Work Stopped on Issue", "Generic Event", "Issue Comment Edited",
                "Issue Worklog Updated", "Issue Worklog Deleted", "Issue Comment Deleted"};
        for (int i = 0; i < names.length; i++) {
            types.put(i + 1L, new EventType(i + 1L, names[i]));
        }
    }

    public Map<Long, EventType> getEventTypesMap() {
        return new LinkedHashMap<>(types);
    }

    public boolean isEventTypeExists(String name) {
        return types.values().stream().anyMatch(type -> type.getName().equals(name));
    }

    /** Added types are numbered from 10000, as in Jira. */
    public synchronized void addEventType(EventType eventType) {
        long id = Math.max(10000L, types.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);
        eventType.setId(id);
        types.put(id, eventType);
    }
}
