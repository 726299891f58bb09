/*
 * Builds, reads and saves per-org settings for the Salesforce object features creation, link and
 * unlink, which are stored on each concept row returned by salesforceConceptService.listAll.
 * getAllObjectSettings merges those rows into one JSON document holding orgId, a properties-panel
 * concept order and one section per feature keyed by concept name. getAllObjectSettingsWrapper
 * turns that document into an SfObjectFeatureSettingsWrapper, which the visibility and
 * authorization methods query by project and user groups. An authorization check passes only when
 * the matching Salesforce-side boolean property is true and the wrapper reports visibility.
 * updateObjectSettings splits an incoming document back into per-concept rows and keeps the stored
 * section of any feature that Salesforce disables.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.service.sfObjectSettings.SfObjectFeatureSettingsWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SfObjectConfigServiceImpl implements SfObjectConfigService {
    
    private final Logger logger = Logger.getLogger(getClass());

    public static final String ORG_ID = "orgId";
    public static final String SALESFORCE_PROPERTIES_PANEL_FIELDNAME = "salesforcePropertiesPanel";
    public static final String CONCEPT_ORDER_FIELDNAME = "conceptOrder";
    public static final String OBJECT_CREATION_FIELDNAME = "objectCreation";
    public static final String OBJECT_LINK_FIELDNAME = "objectLink";
    public static final String OBJECT_UNLINK_FIELDNAME = "objectUnlink";
    /**
     * getSfObjectRelationshipFields answers for this object from these two constants, so a request
     * for Case alone needs no describe call.
     */
    private final String DEFAULT_OBJECT = "Case";
    private final String DEFAULT_RELATIONSHIP_FIELD = "zsfjira__Case__c";

    private final SalesforceConceptService salesforceConceptService;
    private final SalesforceResourceService salesforceResourceService;
    private final SalesforceJiraSettingsService salesforceJiraSettingsService;

    public SfObjectConfigServiceImpl(SalesforceConceptService salesforceConceptService,
                                     SalesforceResourceService salesforceResourceService,
                                     SalesforceJiraSettingsService salesforceJiraSettingsService) {
        this.salesforceConceptService = salesforceConceptService;
        this.salesforceResourceService = salesforceResourceService;
        this.salesforceJiraSettingsService = salesforceJiraSettingsService;
    }

    /**
     * Reads the ZC_ALLOW_OBJECT_CREATION property for the org. Any failure is rethrown with a
     * message shared with the link and unlink checks, so only the cause tells which check failed.
     * This result gates both updateObjectSettings and the creation authorization checks.
     */
    @Override
    public boolean isCreationFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception {
        try {
            return salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_ALLOW_OBJECT_CREATION");
        } catch (Exception exception) {
            final String message = "Cannot verify if feature is enabled from Salesforce.";
            throw new Exception(message, exception);
        }
    }

    /**
     * Same as the creation check, but reads ZC_ALLOW_OBJECT_LINK.
     */
    @Override
    public boolean isLinkFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception {
        try {
            return salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_ALLOW_OBJECT_LINK");
        } catch (Exception exception) {
            final String message = "Cannot verify if feature is enabled from Salesforce.";
            throw new Exception(message, exception);
        }
    }

    /**
     * Same as the creation check, but reads ZC_ALLOW_OBJECT_UNLINK.
     */
    @Override
    public boolean isUnlinkFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception {
        try {
            return salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_ALLOW_OBJECT_UNLINK");
        } catch (Exception exception) {
            final String message = "Cannot verify if feature is enabled from Salesforce.";
            throw new Exception(message, exception);
        }
    }

    /**
     * Maps concept name to display label, but only for concepts whose metadata JSON has a
     * non-empty sharedFields array. The label falls back to the concept name when metadata has no
     * label. For example, {"label":"Support Case","sharedFields":["Subject"]} on concept Case
     * gives Case → "Support Case", while {"sharedFields":[]} or blank metadata leaves the concept
     * out. Metadata that does not parse, or whose sharedFields is not an array, fails the whole
     * call.
     */
    @Override
    public Map<String, String> getConfiguredConcepts(ZSfContext zSfContext) throws Exception {
        final Map<String, String> conceptNames = new HashMap<>();
        try {
            // All Concepts / Objects in database.
            final Collection<SalesforceConcept> concepts = salesforceConceptService.listAll(zSfContext);

            for (SalesforceConcept concept : concepts) {
                final String plainMetadata = concept.getMetadata();
                if (!StringUtils.isBlank(plainMetadata)) {
                    final JSONObject jsonMetadata = new JSONObject(plainMetadata);
                    if (jsonMetadata != null && jsonMetadata.has("sharedFields")) {
                        final JSONArray sharedFields = jsonMetadata.getJSONArray("sharedFields");
                        if (sharedFields != null && sharedFields.length() > 0) {
                            conceptNames.put(concept.getConceptName(), jsonMetadata.optString("label", concept.getConceptName()));
                        }
                    }
                }
            }
            return conceptNames;
        } catch (Exception exception) {
            final String message = "Cannot retrieve configured Objects from database.";
            throw new Exception(message, exception);
        }
    }

    @Override
    public Map<String, String> getCreationVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return getFeatureVisibleConfiguredConcepts(zSfContext, OBJECT_CREATION_FIELDNAME, project, userGroups);
    }

    /**
     * Expects every creation visibility value to be a map from global action name to Boolean; a
     * plain Boolean value would fail the cast. An object appears in the result only once at least
     * one of its actions is visible. For example, {Case:{New:true, Quick:false}, Task:{New:false}}
     * gives {Case:[New]}.
     */
    @Override
    public Map<String, List<String>> getCreationVisibleConfiguredGlobalActions(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        Map<String, List<String>> visibleConfiguredGlobalActions = new HashMap<>();

        final SfObjectFeatureSettingsWrapper allSettingsWrapper = getAllObjectSettingsWrapper(zSfContext);

        final Map<String, Object> visibilities = allSettingsWrapper.getObjectFeatureSettingsWrapper(OBJECT_CREATION_FIELDNAME)
                                                                   .getVisibilityForFeatureObjects(project, userGroups);

        visibilities.forEach((sfObject, visibility) -> {
            final Map<String, Object> globalActionVisibilities = (Map<String, Object>) visibility;

            List<String> globalActions = visibleConfiguredGlobalActions.get(sfObject);
            if(globalActions == null)
                globalActions = new ArrayList<>();

            for(String globalAction : globalActionVisibilities.keySet()) {
                boolean globalActionVisible = (boolean) globalActionVisibilities.get(globalAction);

                if(globalActionVisible) {
                    globalActions.add(globalAction);
                    // Putting only after an add keeps objects with no visible action out of the
                    // result.
                    visibleConfiguredGlobalActions.put(sfObject, globalActions);
                }
            }
        });
        
        return visibleConfiguredGlobalActions;
    }

    @Override
    public Map<String, String> getLinkVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return getFeatureVisibleConfiguredConcepts(zSfContext, OBJECT_LINK_FIELDNAME, project, userGroups);
    }

    @Override
    public Map<String, String> getUnlinkVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return getFeatureVisibleConfiguredConcepts(zSfContext, OBJECT_UNLINK_FIELDNAME, project, userGroups);
    }

    /**
     * Rebuilds the settings from the database on every call, so each authorization check reads all
     * concept rows again.
     */
    @Override
    public SfObjectFeatureSettingsWrapper getAllObjectSettingsWrapper(ZSfContext zSfContext) throws Exception {
        return new SfObjectFeatureSettingsWrapper(JsonUtils.jsonObjectToMap(getAllObjectSettings(zSfContext)));
    }

    /**
     * The result has this shape: {"orgId":…, "salesforcePropertiesPanel":{"conceptOrder":[…]},
     * "objectCreation":{concept:…}, "objectLink":{…}, "objectUnlink":{…}}. All three feature
     * sections are always present, even when they are empty.
     */
    @Override
    public JSONObject getAllObjectSettings(ZSfContext zSfContext) throws Exception {
        try {
            final JSONObject objectSettings = new JSONObject();

            final JSONObject salesforcePropertiesPanel = new JSONObject();

            final JSONObject objectCreation = new JSONObject();
            final JSONObject objectLink = new JSONObject();
            final JSONObject objectUnlink = new JSONObject();

            final JSONArray conceptOrder = new JSONArray();

            for (SalesforceConcept sfConcept : salesforceConceptService.listAll(zSfContext)) {

                final String concept = sfConcept.getConceptName();
                final String settings = sfConcept.getObjectConfiguration();

                // Feature settings come only from concepts that have both a configuration and real
                // metadata; metadata of "{}" counts as unconfigured.
                if (!StringUtils.isBlank(settings) && StringUtils.isNotBlank(sfConcept.getMetadata()) && !sfConcept.getMetadata().equals("{}")) {
                    final JSONObject jsonMapping = new JSONObject(settings);
                    if (jsonMapping.has("objectCreation")) {
                        objectCreation.put(concept, jsonMapping.get("objectCreation"));
                    }
                    if (jsonMapping.has("objectLink")) {
                        objectLink.put(concept, jsonMapping.get("objectLink"));
                    }
                    if (jsonMapping.has("objectUnlink")) {
                        objectUnlink.put(concept, jsonMapping.get("objectUnlink"));
                    }
                }
                // This test sits outside the configuration test, so a concept can appear in
                // conceptOrder without any feature settings. The order follows listAll's iteration
                // order, because the stored propertiesOrder value is only tested for presence
                // here.
                if (StringUtils.isNotBlank(sfConcept.getPropertiesOrder())) {
                    conceptOrder.put(sfConcept.getConceptName());
                }
            }

            salesforcePropertiesPanel.put(CONCEPT_ORDER_FIELDNAME, conceptOrder);

            objectSettings.put(ORG_ID, zSfContext.getOrgId());
            objectSettings.put(SALESFORCE_PROPERTIES_PANEL_FIELDNAME, salesforcePropertiesPanel);
            objectSettings.put(OBJECT_CREATION_FIELDNAME, objectCreation);
            objectSettings.put(OBJECT_LINK_FIELDNAME, objectLink);
            objectSettings.put(OBJECT_UNLINK_FIELDNAME, objectUnlink);

            return objectSettings;
        } catch (Exception exception) {
            final String message = "Cannot retrieve Salesforce Object Settings from database.";
            throw new Exception(message, exception);
        }
    }

    /**
     * objectSettings is keyed by orgId, and contexts with no entry are skipped. The entry is
     * changed in place: for each feature disabled in Salesforce, its section is replaced by the
     * stored one, so such features cannot be changed through this call. Orgs are saved one at a
     * time, so a failure stops the loop after earlier orgs are already written.
     */
    @Override
    public void updateObjectSettings(List<ZSfContext> zSfContexts, JSONObject objectSettings) throws Exception {
        for (ZSfContext zSfContext : zSfContexts) {
            final JSONObject currentSettings = getAllObjectSettings(zSfContext);
            final JSONObject newSetting = objectSettings.optJSONObject(zSfContext.getOrgId());
            logger.info("updating orgId: " + zSfContext.getOrgId() + " - with json1: " + newSetting);
            if (newSetting != null) {
                // The stored sections always exist because getAllObjectSettings always writes all
                // three, which keeps updateObjectSettingsInDatabase from failing on a missing key.
                if (!isCreationFeatureEnabledFromSalesforce(zSfContext)) {
                    newSetting.put(OBJECT_CREATION_FIELDNAME, currentSettings.optJSONObject(OBJECT_CREATION_FIELDNAME));
                }
                if (!isLinkFeatureEnabledFromSalesforce(zSfContext)) {
                    newSetting.put(OBJECT_LINK_FIELDNAME, currentSettings.optJSONObject(OBJECT_LINK_FIELDNAME));
                }
                if (!isUnlinkFeatureEnabledFromSalesforce(zSfContext)) {
                    newSetting.put(OBJECT_UNLINK_FIELDNAME, currentSettings.optJSONObject(OBJECT_UNLINK_FIELDNAME));
                }
                logger.warn("updating orgId: " + zSfContext.getOrgId() + " - with json2: " + newSetting);
                updateObjectSettingsInDatabase(zSfContext, newSetting);
            }
        }
    }

    /**
     * The Salesforce flag is checked first, so settings are not loaded when it is false. The
     * overloads narrow the visibility check to one object, then to one global action of that
     * object.
     */
    @Override
    public boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return isCreationFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectCreationSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups);
    }

    @Override
    public boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception {
        return isCreationFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectCreationSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups, sfObject);
    }

    @Override
    public boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject, String sfGlobalAction) throws Exception {
        return isCreationFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectCreationSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups, sfObject, sfGlobalAction);
    }

    /**
     * Link counterpart of the creation checks, without a global-action overload.
     */
    @Override
    public boolean isAuthorizedForLinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return isLinkFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectLinkSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups);
    }

    @Override
    public boolean isAuthorizedForLinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception {
        return isLinkFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectLinkSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups, sfObject);
    }

    /**
     * Unlink counterpart of the creation checks.
     */
    @Override
    public boolean isAuthorizedForUnlinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception {
        return isUnlinkFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectUnlinkSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups);
    }

    @Override
    public boolean isAuthorizedForUnlinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception {
        return isUnlinkFeatureEnabledFromSalesforce(zSfContext) && getAllObjectSettingsWrapper(zSfContext)
                                                                            .getObjectUnlinkSettingsWrapper()
                                                                            .isVisibleForFeatureObject(project, userGroups, sfObject);
    }

    /**
     * Finds, for each requested object, a custom reference field on zsfjira__ZIssue_SF__c whose
     * first referenceTo entry is that object. For example, {"Case"} returns
     * {"Case":"zsfjira__Case__c"} at once. {"Case","Account"} also describes the object, and a
     * custom reference field X with referenceTo ["Account"] adds Account → X. Objects with no
     * match are left out, and an empty set gives an empty map. A describe field referencing Case
     * replaces the default entry.
     */
    @Override
    public Map<String, String> getSfObjectRelationshipFields(ZSfContext zSfContext, Set<String> sfObjects) throws Exception {
        final Map<String, String> sfObjectRelationshipFields = new HashMap<>();

        if(sfObjects.contains(DEFAULT_OBJECT)) {
            sfObjectRelationshipFields.put(DEFAULT_OBJECT, DEFAULT_RELATIONSHIP_FIELD);
            if(sfObjects.size() == 1)
                return sfObjectRelationshipFields;
        }

        // A describe result without a fields array makes the method throw at its end.
        final JSONObject describe = salesforceResourceService.getSfObjectDescribe(zSfContext, "zsfjira__ZIssue_SF__c");
        if(describe.has("fields")) {
            final JSONArray fields = describe.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                // Declared outside the try so the warning below can log the field content.
                JSONObject field = null;
                try {
                    field = fields.getJSONObject(i);
                    final String name = field.getString("name");
                    final String type = field.getString("type");
                    final boolean custom = field.getBoolean("custom");
                    // A field lacking name, type, custom or referenceTo throws here; it is logged
                    // and skipped and does not abort the loop.
                    final JSONArray referenceTo = field.getJSONArray("referenceTo");

                    if(type.equalsIgnoreCase("reference")
                            && custom
                            && referenceTo != null && referenceTo.length() > 0) {
                        // Only the first referenceTo target is considered, so a field pointing to
                        // several object types matches only its first one.
                        final String reference = referenceTo.getString(0);
                        if(sfObjects.contains(reference))
                            sfObjectRelationshipFields.put(reference, name);
                    }
                } catch (final Exception exception) {
                    logger.warn("field's content could not be read. Content="+field, exception);
                }
            }
            return sfObjectRelationshipFields;
        }

        throw new Exception("Cannot retrieve Salesforce Object Relationship Fields for: "+sfObjects);
    }

    /**
     * Reads the reference fields configured for creation per object. It describes each of those
     * objects through Salesforce, one call per object, and returns true at the first listed field
     * whose referenceTo contains sfReferenceObject. No configured fields gives false.
     */
    @Override
    public boolean isSfObjectIncludedAsReferenceField(ZSfContext zSfContext, String sfReferenceObject) throws Exception {
        final Map<String, List<String>> sfObjectsReferenceFields = getAllObjectSettingsWrapper(zSfContext)
                .getObjectCreationSettingsWrapper()
                .getSfObjectsReferenceFields();

        for (String sfObject : sfObjectsReferenceFields.keySet()) {
            final SFConceptMetadata sfConceptMetadata = new SFConceptMetadata(sfObject, salesforceResourceService.getSfObjectDescribe(zSfContext, sfObject));

            for (String fieldName : sfObjectsReferenceFields.get(sfObject)) {
                final List<String> referenceTo = sfConceptMetadata.getFieldReferenceTo(fieldName);
                if(referenceTo != null && referenceTo.contains(sfReferenceObject))
                    return true;
            }
        }

        return false;
    }

    /**
     * Starts from getConfiguredConcepts and drops every concept that is not visible for the
     * feature. A visibility value is either a Boolean or a map from record type to Boolean, and
     * the map counts as visible if any record type is true. Configured concepts missing from the
     * visibilities are dropped, and visible objects that are not configured are never added. For
     * example, configured {Case, Task} with visibilities {Case:{RT1:false, RT2:true}} keeps only
     * Case.
     */
    private Map<String, String> getFeatureVisibleConfiguredConcepts(ZSfContext zSfContext, String feature, String project, Set<String> userGroups) throws Exception {
        final Map<String, String> visibleConfiguredConcepts = getConfiguredConcepts(zSfContext);
        final Map<String, Object> visibilities = getAllObjectSettingsWrapper(zSfContext)
                                                        .getObjectFeatureSettingsWrapper(feature)
                                                        .getVisibilityForFeatureObjects(project, userGroups);

        // Every configured concept is assumed hidden until a visibility entry proves otherwise.
        final Set<String> nonVisibleSfObjects = new HashSet<>(visibleConfiguredConcepts.keySet());

        visibilities.forEach((sfObject, visibility) -> {
            if (!(visibility instanceof Boolean)) {
                final Map<String, Object> recordTypesVisibilities = (Map<String, Object>) visibility;
                boolean visible = false;

                for(String sfRecordType : recordTypesVisibilities.keySet()) {
                    boolean recordTypeVisible = (boolean) recordTypesVisibilities.get(sfRecordType);
                    if(recordTypeVisible) {
                        visible = true;
                        break;
                    }
                }

                if(visible)
                    nonVisibleSfObjects.remove(sfObject);
            } else {
                boolean visible = (boolean) visibility;
                if(visible)
                    nonVisibleSfObjects.remove(sfObject);
            }
        });

        nonVisibleSfObjects.forEach(sfObject -> visibleConfiguredConcepts.remove(sfObject));

        return visibleConfiguredConcepts;
    }

    /**
     * Maps concept name to its position in conceptOrder, as a string. For example, ["Case","Task"]
     * gives Case → "0" and Task → "1". A repeated name keeps its last index. A null panel or
     * missing array gives an empty map, and a JSON error mid-array returns only the entries read
     * so far.
     */
    private Map<String, String> buildConceptOrderMap(final JSONObject salesforcePropertiesPanel) {
        final Map<String, String> prioritizedConceptNames = new HashMap<>();

        try {
            if (salesforcePropertiesPanel == null)
                return prioritizedConceptNames;

            final JSONArray orderedObjects = salesforcePropertiesPanel.optJSONArray(CONCEPT_ORDER_FIELDNAME);
            if (orderedObjects == null)
                return prioritizedConceptNames;

            for (int index = 0; index < orderedObjects.length(); index++) {
                prioritizedConceptNames.put(orderedObjects.getString(index), String.valueOf(index));
            }
        } catch (final JSONException exception) {
            logger.warn("Failed to build concept order map", exception);
        }

        return prioritizedConceptNames;
    }

    /**
     * Writes settings for every concept of the org, not just those in the payload, so a concept
     * absent from all three sections is saved as "{}". All three feature sections must be present,
     * or the method throws before writing. A null payload does nothing.
     */
    private void updateObjectSettingsInDatabase(ZSfContext zSfContext, JSONObject objectSettings) throws Exception {
        if(objectSettings != null) {
            try {
                final JSONObject objectCreation = objectSettings.getJSONObject(OBJECT_CREATION_FIELDNAME);
                final JSONObject objectLink = objectSettings.getJSONObject(OBJECT_LINK_FIELDNAME);
                final JSONObject objectUnlink = objectSettings.getJSONObject(OBJECT_UNLINK_FIELDNAME);
                final JSONObject salesforcePropertiesPanel = objectSettings.optJSONObject(SALESFORCE_PROPERTIES_PANEL_FIELDNAME);

                final Map<String, String> conceptOrderMap = buildConceptOrderMap(salesforcePropertiesPanel);

                // All Concepts / Objects in database.
                for (final SalesforceConcept sfConcept : salesforceConceptService.listAll(zSfContext)) {

                    final String concept = sfConcept.getConceptName();
                    final JSONObject conceptSettings = new JSONObject();
                    if (objectCreation != null && objectCreation.has(concept)) {
                        // A concept value that is not a JSON object throws here, after earlier
                        // concepts in the loop were already updated.
                        final JSONObject objectMap = objectCreation.getJSONObject(concept);
                        conceptSettings.put(OBJECT_CREATION_FIELDNAME, objectMap);
                    }
                    if (objectLink != null && objectLink.has(concept)) {
                        final JSONObject objectMap = objectLink.getJSONObject(concept);
                        conceptSettings.put(OBJECT_LINK_FIELDNAME, objectMap);
                    }
                    if (objectUnlink != null && objectUnlink.has(concept)) {
                        final JSONObject objectMap = objectUnlink.getJSONObject(concept);
                        conceptSettings.put(OBJECT_UNLINK_FIELDNAME, objectMap);
                    }

                    // Concepts not listed in conceptOrder are stored with an empty order index.
                    final String conceptOrderIndex = conceptOrderMap.getOrDefault(concept, "");
                    salesforceConceptService.updateConceptSettings(zSfContext, concept, conceptSettings.toString(), conceptOrderIndex);
                }
            } catch (final Exception exception) {
                throw new Exception("Cannot update Salesforce Object Settings in database.", exception);
            }
        }
    }
}
