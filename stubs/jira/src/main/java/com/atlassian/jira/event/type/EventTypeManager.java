// Stand-in for Jira's EventTypeManager: the issue event types, Jira's own and those added (standin.jira.store.EventTypes).
package com.atlassian.jira.event.type;

import java.util.Map;

public interface EventTypeManager {
    Map<Long, EventType> getEventTypesMap();

    boolean isEventTypeExists(String name);

    void addEventType(EventType eventType);
}
