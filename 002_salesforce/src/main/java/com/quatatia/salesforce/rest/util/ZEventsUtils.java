/*
 * Holds three fixed event names with descriptions and matches them against the event types that
 * Jira's EventTypeManager knows. Each lookup reads the manager's event-type map afresh, so only
 * the name table is kept between calls.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.HashMap;
import java.util.Map;

public class ZEventsUtils
{
    private final EventTypeManager eventTypeManager;
    private Map<String, String> quataTiaEvents;

    public ZEventsUtils(EventTypeManager eventTypeManager) {
        this.eventTypeManager = eventTypeManager;
        // The name table is filled here, before any lookup reads it.
        initzAgileEvents();
    }

    private void initzAgileEvents() {
        this.quataTiaEvents = new HashMap<>();
        this.quataTiaEvents.put("QUATATIA_SF_ENTITY_LINKED", "Salesforce entity linked.");
        this.quataTiaEvents.put("QUATATIA_SF_ENTITY_UNLINKED", "Salesforce entity unlinked.");
        this.quataTiaEvents.put("QUATATIA_SF_ENTITY_UPDATED", "Salesforce Issue Entity Property updated.");
    }

    public Map<String, String> getzAgileEvents() {
        return quataTiaEvents;
    }

    public Long getEventIdFromEventName(String eventName) {
        // Returns the id of the first event type whose name equals eventName exactly, or null when
        // none matches.
        for (Long id : eventTypeManager.getEventTypesMap().keySet()) {
            if (eventTypeManager.getEventTypesMap().get(id).getName().equals(eventName))
                return id;
        }
        return null;
    }

    public boolean iszAgileEvent(long eventId) {
        // True only when eventId belongs to an event type named by one of the three keys;
        // descriptions play no part.
        for (String event : quataTiaEvents.keySet()) {
            for (Long id : eventTypeManager.getEventTypesMap().keySet()) {
                EventType eventType = eventTypeManager.getEventTypesMap().get(id);
                if ((eventType != null) && eventType.getName().equals(event) && eventType.getId() == eventId) {
                    return true;
                }
            }
        }

        return false;
    }
}
