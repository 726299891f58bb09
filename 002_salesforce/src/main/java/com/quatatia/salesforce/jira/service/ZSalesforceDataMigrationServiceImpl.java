/*
 * Moves each Salesforce-object link held in Active Objects into a Jira issue entity property, then
 * deletes the link, and cleans up legacy properties and leftover stored objects. For one link, the
 * issue and its stored object are loaded, and the concept's field sets come from the caller's
 * caches or from Salesforce metadata. The stored JSON is reduced to mandatory and shared fields,
 * renamed, given an attributes block and truncated before it is written. removeSFObjectsInAOs
 * deletes stored objects only when no link rows remain, so it has an effect only after the links
 * have been migrated.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.DataRelocationException;
import com.quatatia.salesforce.jira.service.exception.LegacyPropertyException;
import com.quatatia.salesforce.jira.service.utils.LegacyPropertyNamesUtil;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.rest.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZSalesforceDataMigrationServiceImpl implements ZSalesforceDataMigrationService {

    /**
     * These lowercase names are compared against each JSON key lowercased, so "Id", "ID" and "id"
     * all match and are kept whatever the metadata says.
     */
    private final static Set<String> MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("casenumber", "name", "id"));
    private final Logger logger = Logger.getLogger(this.getClass());
    private final IssueSalesforceService issueSalesforceService;
    private final SalesforceEntityService salesforceEntityService;
    private final ZJiraEntityPropertyService zJiraEntityPropertyService;
    private final IssueManager issueManager;
    private final SalesforceMetadataService salesforceMetadataService;

    public ZSalesforceDataMigrationServiceImpl(IssueSalesforceService issueSalesforceService,
                                               SalesforceEntityService salesforceEntityService,
                                               ZJiraEntityPropertyService zJiraEntityPropertyService,
                                               IssueManager issueManager,
                                               SalesforceMetadataService salesforceMetadataService) {
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceEntityService = salesforceEntityService;
        this.zJiraEntityPropertyService = zJiraEntityPropertyService;
        this.issueManager = issueManager;
        this.salesforceMetadataService = salesforceMetadataService;
    }

    /**
     * Shared-field names from the concept metadata are the only optional fields that survive
     * restructuring; duplicates collapse in the set.
     */
    private Set<String> findMetadataFieldsToKeep(SFConceptMetadata conceptMetadata) {
        List<SFConceptSharedField> sharedFields = conceptMetadata.getSharedFields();
        return sharedFields.stream()
            .map(SFConceptSharedField::getName)
            .collect(Collectors.toSet());
    }

    @Override
    public void migrateAndRemoveIssueSFObjectRelation(ZSfContext zSfContext, IssueSalesforce entity,
                                                      Map<String, Set<String>> fieldsToTruncateByConceptHolder,
                                                      Map<String, Set<String>> fieldsToKeepByConceptHolder)
        throws DataRelocationException {
        try {
            String issueKey = entity.getIssueKey();
            String sfObjectId = entity.getSalesforceId();
            logger.debug("Migrating " + issueKey + " - " + sfObjectId + " relationship");

            // A missing issue throws inside the try, so it reaches the catch below and is wrapped
            // again like any other error.
            MutableIssue mutableIssue = issueManager.getIssueObject(issueKey);
            if (mutableIssue != null) {
                long issueId = mutableIssue.getId();

                // A missing stored object or concept fails with an exception that the catch below
                // turns into a DataRelocationException.
                SalesforceEntity obj = salesforceEntityService.find(sfObjectId);

                String conceptName = obj.getType().getConceptName();

                SFConceptMetadata conceptMetadata = salesforceMetadataService.getConceptMetadata(zSfContext, conceptName);

                Set<String> fieldsToTruncate;

                // Each field set is computed once per concept name and stored in the caller's map,
                // so later links of the same concept reuse it.
                if (fieldsToTruncateByConceptHolder.containsKey(conceptName)) {
                    fieldsToTruncate = fieldsToTruncateByConceptHolder.get(conceptName);
                } else {
                    fieldsToTruncate = conceptMetadata.fieldsToTruncate();
                    fieldsToTruncateByConceptHolder.put(conceptName, fieldsToTruncate);
                }

                Set<String> fieldsToKeep;

                // Same per-concept caching as above, for the shared fields to keep.
                if (fieldsToKeepByConceptHolder.containsKey(conceptName)) {
                    fieldsToKeep = fieldsToKeepByConceptHolder.get(conceptName);
                } else {
                    fieldsToKeep = findMetadataFieldsToKeep(conceptMetadata);
                    fieldsToKeepByConceptHolder.put(conceptName, fieldsToKeep);
                }

                JSONObject attributesField = createAttributesField(obj);

                JSONObject data = restructureAOSFObject(obj.getJsonContent(), attributesField, fieldsToTruncate, fieldsToKeep);

                // The property is written before the Active Objects link is removed, so a failure
                // in between leaves the link still present in Active Objects.
                zJiraEntityPropertyService.setSfEntityProperty(issueId, sfObjectId, zSfContext.getOrgId(), data,
                    new HashSet<>());

                // When the link's issue-was-created flag is set, a separate created-from property
                // is written as well.
                if (entity.getIssueWasCreated()) {
                    zJiraEntityPropertyService.setCreatedFromProperty(issueId, sfObjectId);
                }

                issueSalesforceService.remove(issueKey, sfObjectId);
            } else {
                String errorMsg = String.format("We could not retrieve Issue Data for %s", issueKey);
                logger.error(errorMsg);
                throw new DataRelocationException(errorMsg);
            }
        } catch (Exception e) {
            String msg = "Error migrating " + entity.getIssueKey() + " - " + entity.getSalesforceId() + " relationship";
            logger.error(msg, e);
            throw new DataRelocationException(e);
        }
    }

    // Removes legacy properties in Issue
    @Override
    public void removeLegacyProperties(String issueKey) throws LegacyPropertyException {
        // Only the keys that LegacyPropertyNamesUtil picks from the issue's Salesforce property
        // keys are deleted, one at a time with a log line each; an unknown issue key throws
        // LegacyPropertyException.
        MutableIssue mutableIssue = issueManager.getIssueObject(issueKey);

        if (mutableIssue != null) {
            long issueId = mutableIssue.getId();
            List<String> propertyKeys = zJiraEntityPropertyService.retrieveSFEntityPropertyKeyListFromIssue(issueId);

            for (String key : LegacyPropertyNamesUtil.findLegacySFEntityPropertyNames(propertyKeys)) {
                zJiraEntityPropertyService.removeEntityPropertyByEntityIdAndPropertyKey(issueId, key);
                logger.info(String.format("Removed legacy property with property key %s in %s", key, issueKey));
            }
        } else {
            String errorMsg = String.format("We could not retrieve Issue Data for %s", issueKey);
            logger.error(errorMsg);
            throw new LegacyPropertyException(errorMsg);
        }
    }

    @Override
    public void removeSFObjectsInAOs() {
        // Stored objects are deleted only once no issue links remain; otherwise nothing is removed
        // and a warning is logged, and removeAll is skipped when that table is already empty.
        if (issueSalesforceService.count() == 0) {
            if (salesforceEntityService.count() > 0) {
                salesforceEntityService.removeAll();
            }
        } else {
            logger.warn("Can't remove SF Objects data in AOs because there are still Salesforce-Issue relationships.");
        }
    }


    /**
     * Builds a Salesforce-style attributes object: concept "Case" and id "abc1" give type "Case"
     * and url "/services/data/v56.0/sobjects/Case/abc1". A null concept or a blank concept name
     * throws before anything is built.
     */
    private JSONObject createAttributesField(SalesforceEntity obj) throws Exception {
        JSONObject attributes = new JSONObject();

        SalesforceConcept concept = obj.getType();
        if (concept == null) {
            throw new DataRelocationException("Error while adding Attributes field. Concept is null");
        }
        String conceptName = concept.getConceptName();
        if (StringUtils.isBlank(conceptName)) {
            throw new DataRelocationException("Error while adding Attributes field. ConceptName is null");
        }

        attributes.put("type", conceptName);
        String url = String.format("%s/sobjects/%s/%s", "/services/data/v56.0", conceptName, obj.getSalesforceId());
        attributes.put("url", url);

        return attributes;
    }

    /**
     * Keys that are neither mandatory nor shared are dropped, and the lowercase keys casenumber
     * and name become CaseNumber and Name. Then attributes is added and the listed fields are
     * truncated. For example, {"name":"Acme","Id":"1","Fax":"2","Phone":"3"} with keep {"Phone"}
     * becomes {"Id":"1","Phone":"3","Name":"Acme","attributes":{...}}.
     */
    private JSONObject restructureAOSFObject(String json, JSONObject attributesField, Set<String> fieldsToTruncate, Set<String> fieldsToKeep)
        throws DataRelocationException {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // Keys are collected first and removed after the loop, so the object is not changed
            // while its key iterator is in use.
            List<String> keysToRemove = new ArrayList<String>();

            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();

                // Mandatory names match case-insensitively but shared names match exactly, so a
                // key "phone" is dropped when only "Phone" is shared.
                if (!MANDATORY_FIELDS.contains(key.toLowerCase()) && !fieldsToKeep.contains(key)) {
                    keysToRemove.add(key);
                }
            }

            for (String key : keysToRemove) {
                jsonObject.remove(key);
            }

            // Only the all-lowercase spellings are renamed; a key already spelled "CaseNumber" or
            // "NAME" passed the filter and stays as it is.
            if (jsonObject.has("casenumber")) {
                String caseNumber = jsonObject.optString("casenumber");
                jsonObject.put("CaseNumber", caseNumber);
                jsonObject.remove("casenumber");
            }

            if (jsonObject.has("name")) {
                String nameConcept = jsonObject.optString("name");
                jsonObject.put("Name", nameConcept);
                jsonObject.remove("name");
            }

            jsonObject.put("attributes", attributesField);

            // An empty truncation set returns the object as it is; otherwise JsonUtils applies the
            // entity-property length limit and suffix constants to the listed fields.
            if (fieldsToTruncate.isEmpty()) {
                return jsonObject;
            } else {
                return JsonUtils.truncateLongStrings(jsonObject, fieldsToTruncate,
                    ZIssueEntityPropertyServiceImpl.MAX_ENTITY_PROPERTY_STRING_VAL_LENGTH, ZIssueEntityPropertyServiceImpl.MAX_ENTITY_PROPERTY_STRING_VAL_MORE_TEXT);
            }
        } catch (JSONException e) {
            // A stored JSON string that cannot be parsed surfaces as a DataRelocationException.
            throw new DataRelocationException(e);
        }
    }

}
