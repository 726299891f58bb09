/*
 * Mirrors Salesforce entities linked to Jira issues into issue properties keyed PROPERTY_PREFIX
 * plus the Salesforce id, and can fire Jira issue events when an entity is linked, unlinked or
 * updated. Two ZAppProperties switches control property storage and event dispatch independently,
 * and the per-event ids are stored there too. The IssuePropertyService is looked up reflectively
 * at construction; when that lookup yields null, each guarded operation only logs a warning.
 * Key-based overloads resolve the issue and entity and delegate to the object overloads, which
 * check for nulls, write or remove the property and then dispatch the event. Bulk methods loop
 * over issue keys.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.EntityUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SalesforceJiraIssuePropertyService {

    public static final String QUATATIA_SF_ENTITY_LINKED = "QUATATIA_SF_ENTITY_LINKED";
    public static final String QUATATIA_SF_ENTITY_UNLINKED = "QUATATIA_SF_ENTITY_UNLINKED";
    public static final String QUATATIA_SF_ENTITY_UPDATED = "QUATATIA_SF_ENTITY_UPDATED";

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Instance initializers run in textual order, so logger must stay declared above this field.
     * getIssuePropertyService logs through it on failure.
     */
    private final IssuePropertyService issuePropertyService = getIssuePropertyService();
    private final IssueEventManager issueEventManager;
    private final IssueManager issueManager;
    private final SalesforceEntityService salesforceEntityService;
    private final JiraBaseUrls jiraBaseUrls;
    private final ZAppProperties zAppProperties;
    /**
     * Built once with permission checks skipped, so property reads and writes do not depend on the
     * acting user's issue permissions. build() is called afresh for each operation. The field is
     * null when the options class cannot be loaded.
     */
    private final EntityPropertyOptions.Builder entityOptionsBuilder;
    /**
     * Used both to build property keys and to restrict deletion and key listing to this plugin's
     * properties.
     */
    public static String PROPERTY_PREFIX = "SF_ENTITY_";

    public SalesforceJiraIssuePropertyService(IssueEventManager issueEventManager, IssueManager issueManager, SalesforceEntityService salesforceEntityService, JiraBaseUrls jiraBaseUrls, ZAppProperties zAppProperties) {
        this.issueEventManager = issueEventManager;
        this.issueManager = issueManager;
        this.salesforceEntityService = salesforceEntityService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.zAppProperties = zAppProperties;
        this.entityOptionsBuilder = getEntityPropertyOptionsBuilder();
    }

    /**
     * Resolves the issue by its current key. A key with no issue leads to a null issue, which the
     * object overload rejects with a debug log.
     */
    public void create(SalesforceEntity sfEntity, String issueKey, ApplicationUser user) {
        if (issuePropertyService != null) {
            MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            create(sfEntity, issue, user);
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Storage and dispatch are independent. The LINKED event fires whenever events are enabled,
     * even if property storage is off or the property write failed.
     */
    public void create(SalesforceEntity sfEntity, MutableIssue issue, ApplicationUser user) {
        if (issuePropertyService != null) {
            if (areValidObjects(sfEntity, issue, user)) {
                String propertyKey = PROPERTY_PREFIX + sfEntity.getSalesforceId();

                if (isStoreIssuePropertiesEnabled()) {
                    // The stored value is the standardized JSON content of the entity. Passing
                    // true only changes the wording of the log messages.
                    createOrUpdateProperty(propertyKey, EntityUtils.standardizeEntityContent(sfEntity.getJsonContent()), issue, user, true);
                }

                if (arezAgileEventsEnabled()) {
                    dispatchEvent(QUATATIA_SF_ENTITY_LINKED, sfEntity, issue, user);
                }
            } else {
                logger.debug("Salesforce Entity, Issue and User cannot be NULL");
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Validation errors and exceptions are logged, not thrown, so callers cannot tell whether the
     * property was written.
     */
    public void createOrUpdateProperty(String propertyKey, String propertyValue, MutableIssue issue, ApplicationUser user, boolean isCreate) {
        if (issuePropertyService != null) {
            try {
                logger.debug((isCreate ? "Creating" : "Updating") + " Property '" + propertyKey +"' to Issue '" + issue.getKey() + "'");
                EntityPropertyService.SetPropertyValidationResult validation = issuePropertyService.validateSetProperty(user, issue.getKey(), new EntityPropertyService.PropertyInput(propertyValue, propertyKey), entityOptionsBuilder.build());

                if (!validation.getErrorCollection().hasAnyErrors()) {
                    issuePropertyService.setProperty(user, validation);
                } else {
                    logger.warn("Failed to " + (isCreate ? "create" : "update") + " Property '" + propertyKey +"' to Issue '" + issue.getKey() + "'. " + validation.getErrorCollection().getErrorMessages());
                }
            } catch (Exception e) {
                logger.warn("Failed to " + (isCreate ? "create" : "update") + " Property '" + propertyKey +"' to Issue '" + issue.getKey() + "'", e);
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * find may return null for an unknown id. areValidObjects then rejects the call, and nothing
     * is deleted or dispatched.
     */
    public void delete(String sfEntityId, String issueKey, ApplicationUser user) {
        if (issuePropertyService != null) {
            SalesforceEntity sfEntity = salesforceEntityService.find(sfEntityId);
            MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            delete(sfEntity, issue, user);
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    public void delete(SalesforceEntity sfEntity, String issueKey, ApplicationUser user) {
        if (issuePropertyService != null) {
            MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            delete(sfEntity, issue, user);
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    public void delete(SalesforceEntity sfEntity, MutableIssue issue, ApplicationUser user) {
        if (issuePropertyService != null) {
            if (areValidObjects(sfEntity, issue, user)) {
                String propertyKey = PROPERTY_PREFIX + sfEntity.getSalesforceId();

                if (isStoreIssuePropertiesEnabled()) {
                    // The boolean result is ignored, so the UNLINKED event below still fires when
                    // the property was missing or its removal failed.
                    deleteProperty(propertyKey, issue.getKey(), user);
                }

                if (arezAgileEventsEnabled()) {
                    dispatchEvent(QUATATIA_SF_ENTITY_UNLINKED, sfEntity, issue, user);
                }
            } else {
                logger.debug("Salesforce Entity, Issue and User cannot be NULL");
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Guard: a key not starting with PROPERTY_PREFIX, including a null key, returns false without
     * touching the issue. The method returns true only when validation passed and deleteProperty
     * was called.
     */
    public boolean deleteProperty(String propertyKey, String issueKey, ApplicationUser user) {
        if (!StringUtils.startsWith(propertyKey, PROPERTY_PREFIX)) {
            logger.warn("Ignoring delete for entity property with key=" + propertyKey + " because it is not a quataTiaConnect entity property.");
            return false;
        }
        if (issuePropertyService != null) {
            try {
                logger.debug("Deleting Property '" + propertyKey +"' from Issue '" + issueKey + "'");
                EntityPropertyService.DeletePropertyValidationResult validation = issuePropertyService.validateDeleteProperty(user, issueKey, propertyKey, entityOptionsBuilder.build());

                if (!validation.getErrorCollection().hasAnyErrors()) {
                    issuePropertyService.deleteProperty(user, validation);
                    return true;
                }
                else {
                    logger.warn("Failed to delete Property '" + propertyKey +"' from Issue '" + issueKey + "'. " + validation.getErrorCollection().getErrorMessages());
                    return false;
                }
            } catch (Exception e) {
                logger.warn("Failed to delete Property '" + propertyKey +"' from Issue '" + issueKey + "'", e);
                return false;
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
            return false;
        }
    }

    /**
     * Each key is resolved separately, so a key with no current issue is skipped by the null check
     * without stopping the loop.
     */
    public void bulkDelete(SalesforceEntity sfEntity, Collection<String> issueKeys, ApplicationUser user) {
        if (issuePropertyService != null) {
            for(String issueKey : issueKeys) {
                delete(sfEntity, issueKey, user);
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    public void update(String sfEntityId, String issueKey, ApplicationUser user) {
        if (issuePropertyService != null) {
            SalesforceEntity sfEntity = salesforceEntityService.find(sfEntityId);
            MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            update(sfEntity, issue, user);
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Writes the property only when the stored value differs from the new standardized content.
     * The UPDATED event depends on that write, so no event fires when storage is disabled or the
     * content is unchanged.
     */
    public void update(SalesforceEntity sfEntity, MutableIssue issue, ApplicationUser user) {
        if (issuePropertyService != null) {
            if (areValidObjects(sfEntity, issue, user)) {
                String propertyKey = PROPERTY_PREFIX + sfEntity.getSalesforceId();
                boolean updated = false;

                if (isStoreIssuePropertiesEnabled()) {
                    try {
                        String newProperty = EntityUtils.standardizeEntityContent(sfEntity.getJsonContent());
                        // getZCIssueProperty returns "" for a missing property, so the first
                        // update of a never-stored entity compares "" with the new content.
                        String oldProperty = getZCIssueProperty(user, issue, propertyKey);
                        if (!EntityUtils.equals(oldProperty, newProperty)) {
                            logger.debug("Updating Property '" + propertyKey + "' to Issue '" + issue.getKey() + "'");

                            // Any exception from reading, comparing or setting is caught below. If
                            // it is thrown before the next assignment, updated stays false and no
                            // event is sent.
                            issuePropertyService.setProperty(user,
                                    issuePropertyService.validateSetProperty(user, issue.getKey(), new EntityPropertyService.PropertyInput(newProperty, propertyKey), entityOptionsBuilder.build()));
                            updated = true;
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to update Property '" + propertyKey +"' to Issue '" + issue.getKey() + "'", e);
                    }
                }

                if (arezAgileEventsEnabled() && updated) {
                    dispatchEvent(QUATATIA_SF_ENTITY_UPDATED, sfEntity, issue, user);
                }

            } else {
                logger.debug("Salesforce Entity, Issue and User cannot be NULL");
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Goes through the id-based update, so the entity is looked up again for every issue key.
     */
    public void bulkUpdate(String sfEntityId, Collection<String> issueKeys, ApplicationUser user) {
        if (issuePropertyService != null) {
            for(String issueKey : issueKeys) {
                update(sfEntityId, issueKey, user);
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }
    }

    /**
     * Returns only keys carrying PROPERTY_PREFIX. An empty list comes back when the service is
     * missing, on errors (logged at debug), or when the issue has no properties.
     */
    public Collection<String> getZCIssuePropertiesKeys(ApplicationUser user, MutableIssue issue) {
        if (issuePropertyService != null) {
            EntityPropertyService.PropertyKeys<Issue> result = issuePropertyService.getPropertiesKeys(user, issue.getKey(), entityOptionsBuilder.build());

            if (!result.getErrorCollection().hasAnyErrors() && !result.getKeys().isEmpty()) {
                return result.getKeys().stream().filter(k -> StringUtils.startsWith(k, PROPERTY_PREFIX)).collect(Collectors.toList());
            } else if (result.getErrorCollection().hasAnyErrors()) {
                logger.debug(result.getErrorCollection().getErrorMessages());
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }

        return Collections.emptyList();
    }

    /**
     * Returns the stored JSON string, or "" when the property is absent, the lookup reports
     * errors, or the service is missing. Callers cannot tell an absent property from one stored as
     * "".
     */
    public String getZCIssueProperty(ApplicationUser user, MutableIssue issue, String propertyKey) {
        if (issuePropertyService != null) {
            EntityPropertyService.PropertyResult result = issuePropertyService.getProperty(user, issue.getKey(), propertyKey, entityOptionsBuilder.build());

            if (!result.getErrorCollection().hasAnyErrors()) {
                if (!result.getEntityProperty().isEmpty()) {
                    return result.getEntityProperty().get().getValue();
                }

            } else {
                logger.warn(result.getErrorCollection().getErrorMessages());
            }
        } else {
            logger.warn("Issue Property Service is disabled for JIRA v6.1.x");
        }

        return "";
    }

    /**
     * Exceptions, including a null sfEntity, are caught and logged, so dispatch failures never
     * reach the caller.
     */
    public void dispatchEvent(String event, SalesforceEntity sfEntity, MutableIssue issue, ApplicationUser user) {
        try {
            logger.debug("Dispatching Event '" + event + "' from Issue '" + issue.getKey() + "'");

            Long eventId = getEventId(event);
            // A null id, meaning none configured, or -1, which getEventId returns for an unknown
            // event name, skips dispatch.
            if (eventId != null && eventId != -1) {
                issueEventManager.dispatchEvent(getEventId(event), issue, buildParameters(sfEntity.getSalesforceId(), sfEntity.getValue()), user);
            } else {
                logger.warn("Skipping dispatch for event '" + event +"' from Issue '" + issue.getKey() + "' because the event ID is invalid.");
            }
        } catch (Exception e) {
            logger.warn("Failed to dispatch Event '" + event + "' from Issue '" + issue.getKey() + "'", e);
        }
    }


    /**
     * Example: entityId "X" gives entityproperty "SF_ENTITY_X". sfentityname holds the entity's
     * value, passed in by dispatchEvent as caseNumber.
     */
    private Map<String,Object> buildParameters(String entityId, String caseNumber) {
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("eventsource", "salesforce");
        parameters.put("baseurl", jiraBaseUrls.baseUrl());
        parameters.put("entityproperty", PROPERTY_PREFIX+entityId);
        parameters.put("sfentityname", caseNumber);
        return parameters;
    }

    public boolean areValidObjects(SalesforceEntity sfEntity, MutableIssue issue, ApplicationUser user) {
        if (sfEntity != null && issue != null && user != null) {
            return true;
        }

        return false;
    }

    /**
     * True when either feature is on, so callers can skip the work entirely when both are off.
     */
    public boolean isStoreOrEventsEnabled() {
        return isStoreIssuePropertiesEnabled() || arezAgileEventsEnabled();
    }

    public boolean arezAgileEventsEnabled() {
        return zAppProperties.isDispatchzAgileEvents();
    }

    public void setDispatchzAgileEvents(boolean dispatchzAgileEvents) {
        zAppProperties.setDispatchzAgileEvents(dispatchzAgileEvents);
    }

    public boolean isStoreIssuePropertiesEnabled() {
        return zAppProperties.isStoreInIssueProperties();
    }

    public void setStoreIssueProperties(boolean storeIssueProperties) {
        zAppProperties.setStoreInIssueProperties(storeIssueProperties);
    }

    /**
     * Only the three known event names are stored. Any other name is ignored silently, and a null
     * name throws NullPointerException from the switch.
     */
    public void setEventId(String eventName, Long eventId) {
        switch (eventName) {
            case QUATATIA_SF_ENTITY_LINKED:
                zAppProperties.setSfEntityLinkedEventId(eventId);
                break;
            case QUATATIA_SF_ENTITY_UNLINKED:
                zAppProperties.setSfEntityUnlinkedEventId(eventId);
                break;
            case QUATATIA_SF_ENTITY_UPDATED:
                zAppProperties.setSfEntityUpdatedEventId(eventId);
                break;
        }
    }

    /**
     * Unknown names return -1L, which dispatchEvent treats as invalid. A known name returns
     * whatever is stored, possibly null.
     */
    public Long getEventId(String eventName) {
        switch (eventName) {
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

    /**
     * Loads the interface by name through this class's loader before asking ComponentAccessor for
     * the component. An Exception in that lookup logs a warning and yields null, which disables
     * every guarded operation.
     */
    @SuppressWarnings("unchecked")
    private IssuePropertyService getIssuePropertyService() {
        try {
            Class<IssuePropertyService> issuePropertyServiceClass = (Class<IssuePropertyService>) this.getClass().getClassLoader()
                .loadClass("com.atlassian.jira.bc.issue.properties.IssuePropertyService");

            return ComponentAccessor.getComponent(issuePropertyServiceClass);
        } catch (Exception e) {
            logger.warn("It seems Plug-in was installed on JIRA Server v6.1.x. IssuePropertyService class is not available");
        }

        return null;
    }

    /**
     * Probes for the options class first, so a missing class is logged and yields null instead of
     * failing construction of this service.
     */
    private EntityPropertyOptions.Builder getEntityPropertyOptionsBuilder() {
        try {
            this.getClass().getClassLoader().loadClass("com.atlassian.jira.entity.property.EntityPropertyOptions");

            return new EntityPropertyOptions.Builder().skipPermissionChecks();
        } catch (Exception e) {
            logger.warn("It seems Plug-in was installed on JIRA Server v6.1.x. EntityPropertyOptions class is not available");
        }

        return null;
    }
}
