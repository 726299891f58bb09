/*
 * Fires Jira issue events when Salesforce entities are linked, unlinked or updated on an issue,
 * attaching parameters that describe the entity. Both dispatch paths first check the dispatch flag
 * kept in ZAppProperties, which setDispatchzAgileEvents writes and arezAgileEventsEnabled reads.
 * The Jira event id for each of the three event names is also held there, read by getEventId and
 * written by setEventId. iszAgileEvent instead matches against the event types Jira has
 * registered, by both name and id.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ZEventServiceImpl implements ZEventService {

    private final Logger logger = Logger.getLogger(this.getClass());

    public static final String QUATATIA_SF_ENTITY_LINKED = "QUATATIA_SF_ENTITY_LINKED";
    public static final String QUATATIA_SF_ENTITY_UNLINKED = "QUATATIA_SF_ENTITY_UNLINKED";
    public static final String QUATATIA_SF_ENTITY_UPDATED = "QUATATIA_SF_ENTITY_UPDATED";
    /**
     * Maps each of the three event names to a description; iszAgileEvent uses only the keys,
     * comparing them with the names of registered Jira event types.
     */
    public static final Map<String, String> QUATATIA_EVENTS = new HashMap<String, String>() {{
        put(QUATATIA_SF_ENTITY_LINKED, "Salesforce entity linked.");
        put(QUATATIA_SF_ENTITY_UNLINKED, "Salesforce entity unlinked.");
        put(QUATATIA_SF_ENTITY_UPDATED, "Salesforce Issue Entity Property updated.");
    }};

    private final IssueEventManager issueEventManager;
    private final ZSfContextService zSfContextService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final ZAppProperties zAppProperties;
    private final JiraBaseUrls jiraBaseUrls;
    private final EventTypeManager eventTypeManager;

    public ZEventServiceImpl(IssueEventManager issueEventManager,
                             ZSfContextService zSfContextService,
                             SalesforceMetadataManager salesforceMetadataManager,
                             ZAppProperties zAppProperties,
                             JiraBaseUrls jiraBaseUrls,
                             EventTypeManager eventTypeManager) {
        this.issueEventManager = issueEventManager;
        this.zSfContextService = zSfContextService;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.zAppProperties = zAppProperties;
        this.jiraBaseUrls = jiraBaseUrls;
        this.eventTypeManager = eventTypeManager;
    }

    /**
     * Derives the sfentityname parameter from the stored entity JSON. The org id selects the
     * Salesforce context, attributes.type names the concept, that concept's metadata names its
     * mandatory field, and that field's value is read from the JSON.
     */
    @Override
    public void dispatchZEvent(final String event, final SfEntity sfEntity, final MutableIssue issue, final ApplicationUser user) {
        // When dispatch is disabled this returns before any lookup runs.
        if (!zAppProperties.isDispatchzAgileEvents()) {
            return;
        }

        try {
            logger.debug("Dispatching Event '" + event + "' from Issue '" + issue.getKey() + "'");
            ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(sfEntity.getSfEntityId().getOrgId());
            // Null when the JSON has no attributes.type, and that null is passed on to the
            // metadata lookup.
            String conceptName = getConceptNameFromSfEntityPropertyValue(sfEntity.getValue());
            SFConceptMetadata sfConceptMetadata = salesforceMetadataManager.getConceptMetadata(zSfContext, conceptName);
            String mandatoryField = sfEntity.getValue().getString(sfConceptMetadata.getMandatoryField());
            // An event name outside the three constants reaches Jira as event id -1 from
            // getEventId.
            issueEventManager.dispatchEvent(this.getEventId(event), issue, buildParameters(sfEntity.getSfEntityId(), mandatoryField), user);
        } catch (Exception e) {
            // Any failure, whether in the lookups, a missing JSON field or the dispatch itself, is
            // only logged, so no exception reaches the caller.
            logger.warn("Failed to dispatch Event '" + event + "' from Issue '" + issue.getKey() + "'", e);
        }
    }

    /**
     * Same dispatch as the overload above, but the caller supplies the mandatory field value, so
     * no context or metadata lookup is needed. The same flag check and log-only failure handling
     * apply.
     */
    @Override
    public void dispatchZEvent(final String event, final SfEntityId sfEntityId, final String mandatoryField, final MutableIssue issue, final ApplicationUser user) {
        if (!zAppProperties.isDispatchzAgileEvents()) {
            return;
        }

        try {
            logger.debug("Dispatching Event '" + event + "' from Issue '" + issue.getKey() + "'");
            issueEventManager.dispatchEvent(this.getEventId(event), issue, buildParameters(sfEntityId, mandatoryField), user);
        } catch (Exception e) {
            logger.warn("Failed to dispatch Event '" + event + "' from Issue '" + issue.getKey() + "'", e);
        }
    }

    /**
     * Returns the configured Jira event id for one of the three names. Any other name gives -1
     * rather than null, while a null name makes the string switch throw NullPointerException.
     */
    @Override
    public Long getEventId(final String event) {
        switch (event) {
            case QUATATIA_SF_ENTITY_LINKED:
                return zAppProperties.getSfEntityLinkedEventId();
            case QUATATIA_SF_ENTITY_UNLINKED:
                return zAppProperties.getSfEntityUnlinkedEventId();
            case QUATATIA_SF_ENTITY_UPDATED:
                return zAppProperties.getSfEntityUpdatedEventId();
            default:
                return -1L;
        }
    }

    @Override
    public void setDispatchzAgileEvents(boolean dispatchzAgileEvents) {
        zAppProperties.setDispatchzAgileEvents(dispatchzAgileEvents);
    }

    /**
     * Names outside the three constants are ignored without error, so a mistyped name stores
     * nothing.
     */
    @Override
    public void setEventId(String event, Long eventId) {
        switch (event) {
            case QUATATIA_SF_ENTITY_LINKED:
                zAppProperties.setSfEntityLinkedEventId(eventId);
                break;
            case QUATATIA_SF_ENTITY_UNLINKED:
                zAppProperties.setSfEntityUnlinkedEventId(eventId);
                break;
            case QUATATIA_SF_ENTITY_UPDATED:
                zAppProperties.setSfEntityUpdatedEventId(eventId);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean arezAgileEventsEnabled() {
        return zAppProperties.isDispatchzAgileEvents();
    }

    @Override
    public boolean isStoreIssuePropertiesEnabled() {
        return zAppProperties.isStoreInIssueProperties();
    }

    /**
     * True only when Jira has a registered event type whose name equals one of the three constant
     * keys and whose id equals eventId; the ids stored in ZAppProperties are not consulted. For
     * example, a type named QUATATIA_SF_ENTITY_LINKED with id 10000 makes iszAgileEvent(10000)
     * true, and any other id gives false.
     */
    @Override
    public boolean iszAgileEvent(final long eventId) {
        final Map<Long, EventType> eventTypesMap = eventTypeManager.getEventTypesMap();
        for (final String event : QUATATIA_EVENTS.keySet()) {
            for (final EventType eventType : eventTypesMap.values()) {
                // Null entries in the event type map are skipped.
                if (eventType != null && eventType.getName().equals(event) && eventType.getId().longValue() == eventId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the parameter map sent with every dispatched event. The second argument is the
     * mandatory field value, stored under sfentityname, and eventsource is always salesforce.
     */
    private Map<String, Object> buildParameters(SfEntityId sfEntityId, String sfEntityName) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("eventsource", "salesforce");
        parameters.put("baseurl", jiraBaseUrls.baseUrl());
        parameters.put("entityproperty", sfEntityId.getEntityPropertyKey());
        parameters.put("orgid", sfEntityId.getOrgId());
        parameters.put("entityid", sfEntityId.getId());
        parameters.put("sfentityname", sfEntityName);
        return parameters;
    }

    /**
     * Reads attributes.type from the entity JSON, returning null instead of throwing when either
     * level is absent.
     */
    private String getConceptNameFromSfEntityPropertyValue(JSONObject entityValue) throws JSONException {
        if (entityValue.has("attributes") && entityValue.getJSONObject("attributes").has("type")) {
            return entityValue.getJSONObject("attributes").getString("type");
        }
        return null;
    }
}
