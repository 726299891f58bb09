/*
 * Synchronizes stored Salesforce entity records with fresh data fetched from Salesforce for one
 * concept. execute splits the requested ids into batches and queries each batch for the fields
 * that are both requested and accessible, following nextRecordsUrl pages. It passes each page to
 * updateEntityValuesByConcept, which merges the returned values into each stored entity's JSON and
 * saves it. Along the way it collects issue keys to reindex, refreshes issue properties and counts
 * updates in the shared DataUpdaterStatus. Ids that never appear in any page of their batch are
 * marked for deletion.
 */
package com.quatatia.salesforce.jira.sync;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.jira.exceptions.ZCustomFieldsServiceException;
import com.quatatia.salesforce.jira.service.SalesforceJiraIssuePropertyService;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.metadata.SFConceptFieldMetadata;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.SalesforceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUpdater {
	private final Logger logger = LoggerFactory.getLogger(DataUpdater.class);
    /**
     * Largest number of ids sent in one query; 1200 ids become batches of 500, 500 and 200.
     */
    private final int QUERY_LIMIT = 500; 
    private final SalesforceConceptService salesforceConceptService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final SalesforceService salesforceService;
    private final SalesforceEntityService salesforceEntityService;
    private final IssueSalesforceService issueSalesforceService;
    private final SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService;
    private final JiraUtils jiraUtils;
    private final ZCustomFieldService zCustomFieldService;
    
    /**
     * Progress and error state for the current run; execute assigns it first because
     * updateEntityValuesByConcept and addEntityToUpdatedCount write into it.
     */
    private DataUpdaterStatus dataUpdaterStatus;
    
    public DataUpdater(final SalesforceConceptService salesforceConceptService,
                       final SalesforceMetadataManager salesforceMetadataManager,
                       final SalesforceService salesforceService,
                       final SalesforceEntityService salesforceEntityService,
                       final IssueSalesforceService issueSalesforceService,
                       final SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService,
                       final JiraUtils jiraUtils,
                       final ZCustomFieldService zCustomFieldService) {
    	this.salesforceConceptService = salesforceConceptService;
    	this.salesforceMetadataManager = salesforceMetadataManager;
    	this.salesforceService = salesforceService;
    	this.salesforceEntityService = salesforceEntityService;
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceJiraIssuePropertyService = salesforceJiraIssuePropertyService;
        this.jiraUtils = jiraUtils;
        this.zCustomFieldService = zCustomFieldService;
    }
    
    
    /**
     * Stops at the first missing records array or failed page fetch, setting the status message
     * and correct=false; per-record errors only flag the status and processing goes on.
     */
    public void execute(ApplicationUser applicationUser, final String concept, List<String> entitiesId, final List<String> newSharedFields, DataUpdaterStatus dataUpdaterStatus) {
        this.dataUpdaterStatus = dataUpdaterStatus;

        AtomicBoolean successful = new AtomicBoolean(true);
        AtomicBoolean existsDataToUpdate = new AtomicBoolean(false);
        Set<String> nonAccessibleFields = new HashSet<String>();
        Collection<String> inaccessibleEntitiesId = new ArrayList<String>();

        // Shared field names are read once per run and later used to prune stored JSON when every
        // shared field is being refreshed.
        Set<String> conceptSharedFields= getConceptSharedFields(concept);

        // An empty newSharedFields means every field in the concept metadata is queried;
        // inaccessible ones are also written into the status JSON.
        List<String> accessibleFields = getAccessibleFieldsFromList(concept, newSharedFields, nonAccessibleFields, dataUpdaterStatus.getJsonNonAccessibleFields());
        if(logger.isDebugEnabled()){
            logger.debug("ConceptName: "+concept+" | PropertiesToAdd: "+StringUtils.join(newSharedFields,", ")+" | EntitiesIds: "+StringUtils.join(entitiesId,", "));
        }
        // entitiesId shrinks by one batch each time a batch's last page has been handled, so the
        // loop ends once every id has been queried.
        while(entitiesId != null && !entitiesId.isEmpty()) {
        	int end = entitiesId.size()>QUERY_LIMIT?QUERY_LIMIT:entitiesId.size();
            // Every id in the batch starts out as presumed missing; updateEntityValuesByConcept
            // removes each id a returned record carries, so only ids absent from all pages remain.
            inaccessibleEntitiesId.addAll(entitiesId.subList(0, end));
            JSONObject jsonData = salesforceService.getSFConceptData(accessibleFields, entitiesId.subList(0, end), concept);
            boolean nextRecordsUrl = false;
            do {
            	JSONArray records = getJSONArrayValue("records", jsonData);
                if(records != null) {
	                // Passing newSharedFields.isEmpty() as the full-refresh flag lets unused keys
	                // be pruned only when all shared fields were refetched.
	                final Boolean updatedAllRecords = updateEntityValuesByConcept(applicationUser, concept, accessibleFields, records, conceptSharedFields, newSharedFields.isEmpty(), inaccessibleEntitiesId);
	                // A non-short-circuit AND keeps the flag false once any page reports a failed
	                // record.
	                successful.set(successful.get() & updatedAllRecords);
                    existsDataToUpdate.set(true);

                    if(jsonData.has("nextRecordsUrl") && !jsonData.isNull("nextRecordsUrl")){
                        nextRecordsUrl = true;
                        try{
                            logger.debug("Reading next records page from: '"+jsonData.getString("nextRecordsUrl")+"'");
                            // The next page replaces jsonData, so the do-while loop processes it
                            // with the same batch and the same presumed-missing list.
                            jsonData = salesforceService.getNextSFConceptData(concept,jsonData.getString("nextRecordsUrl"));
                        }
                        catch(Exception ex){
                            nextRecordsUrl = false;
                            successful.set(false);
                            dataUpdaterStatus.setCorrect(false);
                            logger.error("Error trying to update some values. "+"Failed retrieve next records page.",ex);
                            dataUpdaterStatus.setMessage("Failed Synchronization: It was not possible read next records page on SOQL query");
                            return;
                        }
                    }
                    else {
                        nextRecordsUrl = false;
                    }

                    // Missing ids are resolved only after the last page of a batch, because a
                    // later page could still return one of them.
                    if (!nextRecordsUrl) {
	                    if (inaccessibleEntitiesId != null && !inaccessibleEntitiesId.isEmpty()) {
	                        for (String toBeDeleted : inaccessibleEntitiesId) {
	                            salesforceEntityService.toBeDeleted(toBeDeleted);
	                        }
	                        inaccessibleEntitiesId.clear();
	                    }
	
	                    // Advances past the handled batch; the sublist is a view of the previous
	                    // list, so no ids are copied.
	                    entitiesId = entitiesId.subList(end, entitiesId.size());
					}
                }
                else {
                    // A response without a records array is treated as an authentication or query
                    // failure and ends the whole run.
                    successful.set(false);
                    dataUpdaterStatus.setCorrect(false);
                    logger.error("Error trying to update some values. Query didn't return results.");
                    dataUpdaterStatus.setMessage("Failed Synchronization: Is Salesforce Authentication configured properly?");
                    return;
                }
            } while (nextRecordsUrl == true);
        }
    }

    /**
     * Returns null when Salesforce reports no accessible field set; otherwise keeps the original
     * spelling of each field whose lower-cased name is in that set.
     */
    private List<String> getAccessibleFieldsFromList(String concept, List<String> newSharedFields, Set<String> nonAccessibleFields, JSONObject jsonNonAccessibleFields) {
        Set<String> accessibleFieldNames = salesforceService.getAccessibleFieldNames(concept, true);
        if(accessibleFieldNames == null){
            return null;
        }
        List<String> conceptFields = null;

        if (newSharedFields != null && !newSharedFields.isEmpty()) {
            conceptFields = newSharedFields;
        }
        else {
            conceptFields = getConceptFields(concept);
        }

        List<String> accessibleFields = new ArrayList<String>();
        for(String property : conceptFields){
            // The lookup uses the lower-cased property, so a field matches only if the accessible
            // set holds its lower-case form.
            if(accessibleFieldNames.contains(property.toLowerCase())){
                accessibleFields.add(property);
            }
            else{
                if (nonAccessibleFields != null) {
                    nonAccessibleFields.add(property.toLowerCase());
                }

                if (jsonNonAccessibleFields != null) {
                    try {
                            JSONArray nonAccessibleJSONArray = new JSONArray();
                            // Appends to any array already stored for this concept, so fields
                            // rejected in earlier calls are kept.
                            if(jsonNonAccessibleFields.has(concept)){
                                nonAccessibleJSONArray = jsonNonAccessibleFields.getJSONArray(concept);
                            }
                            nonAccessibleJSONArray.put(property);
                            jsonNonAccessibleFields.put(concept,nonAccessibleJSONArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                logger.error("Property: "+property+" isn't accessible or doesn't exist in Salesforce.");
            }
        }
        return accessibleFields;
    }

    /**
     * Yields null both when the key is absent and when its value is not an array, which execute
     * treats as a failed query.
     */
    private JSONArray getJSONArrayValue(final String key, final JSONObject jsonObject) {
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray(key);
        } catch (final JSONException e) {
            jsonArray = null;
        }
        return jsonArray;
    }
    
    /**
     * Returns false if any record threw during processing; records whose id has no stored entity
     * are skipped without counting as failures.
     */
    private Boolean updateEntityValuesByConcept(ApplicationUser applicationUser, final String concept, List<String> accessibleFields, final JSONArray records, Set<String> conceptSharedFields, final boolean updateAllSharedFields, Collection<String> inaccessibleEntitiesId) {
        String mandatoryField = salesforceMetadataManager.getConceptMetadata(concept).getMandatoryField();
        // Defaults to true, so a failed custom-field lookup still allows reindex checks and the
        // final reindex.
        boolean atLeastOneZCustomFieldMapped = true;
        try {
            atLeastOneZCustomFieldMapped = !zCustomFieldService.getSalesforceFieldCustomFieldsWithSettings(false).isEmpty();
        } catch (ZCustomFieldsServiceException zCustomFieldsServiceException) {
            logger.warn("Could not retrieve ZCustom Fields with settings", zCustomFieldsServiceException);
        }
        // Collects issue keys from every record in the page so that reindexing happens once after
        // the loop.
        Set<String> relatedIssueKeysToBeReIndexed = new HashSet<>();

        boolean successful = true;
        for (int i = 0; i < records.length(); i++) {
            JSONObject jsonDataResult = records.optJSONObject(i);
            if(jsonDataResult != null){
            	if(logger.isDebugEnabled()){
            		logger.debug("JSONDataResult: "+jsonDataResult.toString());
            	}
                try {
                    String salesforceId = jsonDataResult.getString("Id");
                    if (salesforceId != null) {
                    	// Taking the id off the presumed-missing list happens before the stored
                    	// entity lookup, so a returned id is never marked for deletion even when
                    	// nothing is stored for it.
                    	if (inaccessibleEntitiesId.contains(salesforceId)) {
                    		inaccessibleEntitiesId.remove(salesforceId);
                    	}
                    	// A lower-cased copy of the record lets fields match when Salesforce
                    	// returns a key in a different case than requested.
                    	JSONObject jsonDataResultLowerCase = getProcessedJSONObjectLowerCaseKeys(jsonDataResult);
						String entityValueField = "";
						SalesforceEntity[] entities = salesforceEntityService.findAll(salesforceId);
						// When several stored entities share the id, only the first is updated.
						SalesforceEntity entity = (entities != null && entities.length > 0) ? entities[0] : null;
						if (entity != null) {
							JSONObject jsonEntity = new JSONObject(entity.getJsonContent());
                            if(logger.isDebugEnabled()){
                                logger.debug("ID: "+salesforceId+" CURRENT JSONENTITY: "+jsonEntity.toString());
                            }
							entityValueField = entity.getValue();
							// The display value comes from the mandatory field in the stored JSON
							// when present and non-null, falling back to the entity's saved value.
							if (jsonEntity != null && jsonEntity.has(mandatoryField) && !jsonEntity.isNull(mandatoryField)){
								entityValueField = jsonEntity.getString(mandatoryField);
                            }
							for(String keyOrig : accessibleFields) {
								String key = keyOrig;
                                // The id is never merged into the stored JSON; a field is merged
                                // only if the record has it under its exact or lower-cased name.
                                if(!key.equalsIgnoreCase("id")  && (jsonDataResult.has(key) || jsonDataResultLowerCase.has(key.toLowerCase()))){
                                	String value = jsonDataResult.optString(key);
                                	if(value == null || value.equals("null")) {
                                		value = jsonDataResultLowerCase.getString(key.toLowerCase());
                                	}
                                	// An exact-case match keeps the requested spelling as the
                                	// stored key; otherwise the value is stored under the
                                	// lower-case key.
                                	if (jsonDataResult.has(key)) {
                                		jsonEntity.put(key, jsonDataResult.get(key));
                                	} else if (jsonDataResultLowerCase.has(key.toLowerCase())) {
                                		jsonEntity.put(key.toLowerCase(), jsonDataResultLowerCase.get(key.toLowerCase()));
                                	}
                                }
                            }

                            // Pruning applies only to the default concept during a full
                            // shared-field refresh, dropping keys that are no longer shared
                            // fields.
                            if (concept.equals(ZDataSynchronization.DEFAULT_CONCEPT) && updateAllSharedFields) {
								removeUnusedFields(jsonEntity, conceptSharedFields);
							}

                            if(logger.isDebugEnabled()){
                                logger.debug("UPDATED JSONENTITY: "+jsonEntity.toString());
                            }
                            if (zCustomFieldService.isReIndexIssuesOnLinkUpdateUnlink() && atLeastOneZCustomFieldMapped) {
                                // Runs before the update below, so the changed-field comparison
                                // still sees the previously stored content against the fresh
                                // record.
                                addIssueKeysToReIndexSetOnlyIfRequired(salesforceId, concept, jsonDataResult.toString(), relatedIssueKeysToBeReIndexed);
                            }

                            salesforceEntityService.update(entity.getSalesforceId(), entityValueField, entity.getUrl(), entity.getType(), jsonEntity.toString());
                            // Issue property updates are best effort; a failure is logged and does
                            // not mark the record or the run as failed.
                            try {
                                if (salesforceJiraIssuePropertyService.isStoreIssuePropertiesEnabled()) {
                                    salesforceJiraIssuePropertyService.bulkUpdate(entity.getSalesforceId(),
                                            issueSalesforceService.getRelatedIssueKeys(entity.getSalesforceId()), applicationUser);
                                }
                            } catch (Exception e) {
                                logger.warn("Could not update Issue Property after Update Entity on Data Synchronization", e);
                            }
                            addEntityToUpdatedCount(entity);
						}
                    }
                } catch (Exception e) {
                	logger.error("Error trying to update some values.", e);
                	dataUpdaterStatus.setMessage("Failed Synchronization: Error trying to update some values.");
                	dataUpdaterStatus.setCorrect(false);
                    successful = false;
                    continue;
                }
            }
        }
        // Reindexing is skipped when no custom field is mapped, since no mapped value could have
        // changed.
        if (atLeastOneZCustomFieldMapped) {
            jiraUtils.reIndexIssuesOnlyIfEnabled(relatedIssueKeysToBeReIndexed.toArray(new String[relatedIssueKeysToBeReIndexed.size()]));
        }
        return successful;
    }

	/**
	 * Builds a copy with lower-cased keys; when two keys differ only in case, the one iterated
	 * last wins.
	 */
	private JSONObject getProcessedJSONObjectLowerCaseKeys(final JSONObject jsonObject) {
		final JSONObject newJsonObject = new JSONObject();
		if (jsonObject != null) {
			final Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				try {
					newJsonObject.put(key.toLowerCase(), jsonObject.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
        return newJsonObject;
	}
    
    /**
     * Key comparison is case-sensitive: with shared fields {Subject} and keys Subject, Status, Id,
     * attributes, only Status is removed.
     */
    private void removeUnusedFields(final JSONObject jsonObject, Set<String> conceptSharedFields) {
		final List<String> untouchablesProperties = new ArrayList<String>();
		untouchablesProperties.add("attributes");
		untouchablesProperties.add("_URL_");
		untouchablesProperties.add("concept");
		untouchablesProperties.add("casenumber");
		untouchablesProperties.add("ID");
		untouchablesProperties.add("Id");
    	// Keys are gathered first and removed afterwards so the key iterator is not used while the
    	// object is being changed.
    	final List<String> fieldsToBeRemoved = new ArrayList<String>();
    	final Iterator<String> keys = jsonObject.keys();
    	while (keys.hasNext()) {
			final String key = keys.next();
			if ((!conceptSharedFields.contains(key)) && (!untouchablesProperties.contains(key))) {
				fieldsToBeRemoved.add(key);
			}
		}
    	if (!fieldsToBeRemoved.isEmpty()) {
    		logger.debug("following Unused Fields will be removed: " + fieldsToBeRemoved);
    	}
    	for (final String fields : fieldsToBeRemoved) {
			jsonObject.remove(fields);
		}
    }

    /**
     * Counts one update per entity under its concept name, e.g. a second updated Case entity turns
     * {Case=1} into {Case=2}; entities without a type are not counted.
     */
    private void addEntityToUpdatedCount(SalesforceEntity entity) {
        if (entity.getType() != null) {
            final String concept = entity.getType().getConceptName();
            final Map<String, Integer> entitiesUpdated = dataUpdaterStatus.getEntitiesUpdated();
            if (entitiesUpdated.containsKey(concept)) {
                entitiesUpdated.put(concept, entitiesUpdated.get(concept) + 1);
            } else {
                entitiesUpdated.put(concept, 1);
            }
            dataUpdaterStatus.setEntitiesUpdated(entitiesUpdated);
        }
    }

	/**
	 * Gathers the non-empty field names from the concept's metadata; the concept must exist in the
	 * concept service for any field to be returned.
	 */
	private List<String> getConceptFields(final String concept) {
		final List<String> conceptFields = new ArrayList<String>();
		final SalesforceConcept salesforceConcept = salesforceConceptService.find(concept);
		if (salesforceConcept != null) {
			final SFConceptMetadata sfConceptMetadata = salesforceMetadataManager.getConceptMetadata(salesforceConcept.getConceptName());
			if (sfConceptMetadata != null && sfConceptMetadata.getFields() != null) {
				for (final SFConceptFieldMetadata sfConceptFieldMetadata : sfConceptMetadata.getFields().values()) {
					if (sfConceptFieldMetadata != null && !StringUtils.isEmpty(sfConceptFieldMetadata.getName())) {
						conceptFields.add(sfConceptFieldMetadata.getName());
					}
				}
			}
		}
		// Id is appended only when some field was found, so an unknown concept yields an empty
		// list and no query fields.
		if (!conceptFields.isEmpty()) {
			conceptFields.add("Id");
		}
		return conceptFields;
	}

	/**
	 * Builds the set of shared field names configured for the concept, used for pruning stored
	 * JSON.
	 */
	private Set<String> getConceptSharedFields(final String concept) {
		final SFConceptMetadata metadata = salesforceMetadataManager.getConceptMetadata(concept);
		List<SFConceptSharedField> sfields = metadata.getSharedFields();
        Set<String> visibleProperties = new HashSet<String>();
        for (SFConceptSharedField field : sfields) {
            visibleProperties.add(field.getName());
        }
        logger.debug("Related Properties for '"+concept+"' Concept -> "+visibleProperties);
		return visibleProperties;
	}

    /**
     * Adds the entity's related issue keys only when a mapped custom field's value differs between
     * the stored entity and the incoming record JSON.
     */
    private void addIssueKeysToReIndexSetOnlyIfRequired(String entityId, String conceptName, String entityContentAsJson, Set<String> relatedIssueKeysToBeReIndexed) {
        Set<String> changedSfObjectFields = salesforceEntityService.getChangedFields(entityId, entityContentAsJson);

        try {
            if (zCustomFieldService.verifyIfAtLeastOneMappedFieldValueChanged(conceptName, changedSfObjectFields)) {
                relatedIssueKeysToBeReIndexed.addAll(issueSalesforceService.getRelatedIssueKeys(entityId));
            }
        } catch (ZCustomFieldsServiceException zCustomFieldsServiceException) {
            logger.debug("Could not determine if reIndex is required for issues related to Entity with id=" + entityId, zCustomFieldsServiceException);
        } catch (IllegalStateException illegalStateException) {
            logger.debug("Could not determine if reIndex is required for issues related to Entity with id=" + entityId, illegalStateException);
        }
    }
}
