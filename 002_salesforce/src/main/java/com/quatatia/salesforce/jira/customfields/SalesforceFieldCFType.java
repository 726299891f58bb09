/*
 * Computes the value of a read-only (calculated) Jira custom field: a sorted set of strings copied
 * from one field of the Salesforce records stored as entity properties on an issue.
 * getValueFromIssue first loads the field's mapping (Salesforce object plus field).
 * getSfEntitiesBySfContext then parses the issue's entity properties into SfEntity records and
 * groups them under the Salesforce context whose org id matches each record's id. For every
 * context where the metadata service reports the mapped field as shared, values from records of
 * the mapped object are collected, and multipicklist values are split into single entries. Any
 * failure is logged and produces null, as does an empty result.
 */
package com.quatatia.salesforce.jira.customfields;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.customfields.utils.SalesforceFieldCFUtil;
import com.quatatia.salesforce.jira.exceptions.SalesforceMetadataServiceException;
import com.quatatia.salesforce.jira.exceptions.ZCustomFieldsServiceException;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.rest.util.StringUtils;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.SFEntityPropertyKeyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being a calculated type, nothing is persisted: the value is rebuilt from entity properties on
 * each call, with Set<String> as the whole value and String as one element.
 */
public class SalesforceFieldCFType extends CalculatedCFType<Set<String>, String> {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final ZCustomFieldService zCustomFieldService;
	private final SalesforceMetadataService salesforceMetadataService;
	private final ZJiraEntityPropertyService zJiraEntityPropertyService;
	private final ZSfContextService zSfContextService;
	/**
	 * Decides which entity property keys denote Salesforce records; it is built here rather than
	 * injected, so every instance gets its own.
	 */
	private final InputValidator sfEntityPropertyKeyValidator;
	
	public SalesforceFieldCFType(ZCustomFieldService zCustomFieldService, SalesforceMetadataService salesforceMetadataService,
							ZJiraEntityPropertyService zJiraEntityPropertyService, ZSfContextService zSfContextService) {
		super();
		this.zCustomFieldService = zCustomFieldService;
		this.salesforceMetadataService = salesforceMetadataService;
		this.zJiraEntityPropertyService = zJiraEntityPropertyService;
		this.zSfContextService = zSfContextService;
		this.sfEntityPropertyKeyValidator = new SFEntityPropertyKeyValidator();
	}

	@Override
	public String getStringFromSingularObject(String object) {
		return null;
	}

	@Override
	public String getSingularObjectFromString(String string) throws FieldValidationException {
		return null;
	}	

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field,FieldLayoutItem fieldLayoutItem) 
	{
		Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
		// Exposes a helper object to the view template under the name "salesforceFieldCFUtil".
		velocityParameters.put("salesforceFieldCFUtil", new SalesforceFieldCFUtil());
	      
	    return velocityParameters;
	}

	@Override
	public Set<String> getValueFromIssue(CustomField customField, Issue issue) {
		try {
			// Mapping lookup by custom field id; a null result means the field was never
			// configured, so the field shows no value instead of failing.
			ZCustomFieldWithMappingResult zCustomFieldWithSettings = zCustomFieldService.getZCustomFieldWithSettings(customField.getId());		
			
			if(zCustomFieldWithSettings == null) {
				logger.warn("Missing settings for ZCustomField with id=" + customField.getId());
				return null;
			}
			
			// A TreeSet sorts values in natural string order and merges duplicates, so two linked
			// records whose field both hold "Acme" yield a single "Acme".
			Set<String> values = new TreeSet<String>();
			Map<ZSfContext, Set<SfEntity>> sfEntitiesBySfContext = getSfEntitiesBySfContext(issue);
			String objectName = zCustomFieldWithSettings.getSfObject();
			
			// Only contexts that own at least one of the issue's records appear as keys, so
			// contexts without linked records cost no metadata calls.
			for (ZSfContext zSfContext : sfEntitiesBySfContext.keySet()) {
				if(salesforceMetadataService.isSharedSfObjectField(zSfContext, zCustomFieldWithSettings.getSfObject(), zCustomFieldWithSettings.getSfObjectField())) {	
					SfObjectFieldResult sfObjectFieldResult = salesforceMetadataService.getSfObjectField(zSfContext, zCustomFieldWithSettings.getSfObject(), zCustomFieldWithSettings.getSfObjectField());
					
					// No field metadata despite the shared check: the context is logged and
					// skipped, and the remaining contexts are still read.
					if(sfObjectFieldResult == null) {
						logger.warn("It seems field=" + zCustomFieldWithSettings.getSfObjectField() + " is not shared for concept=" + zCustomFieldWithSettings.getSfObject() + " in Salesforce with orgId=" + zSfContext.getOrgId());
						continue;
					}
					
					String sfObjectFieldType = sfObjectFieldResult.getType();
					
					for (SfEntity salesforceEntity : sfEntitiesBySfContext.get(zSfContext)) {
						try {
							JSONObject entity = salesforceEntity.getValue();
							boolean isMandatoryField = isMandatoryField(zCustomFieldWithSettings.getSfObject(), zCustomFieldWithSettings.getSfObjectField());
							String sfObjectField = zCustomFieldWithSettings.getSfObjectField();
							// A record with no "attributes" object or "type" raises JSONException,
							// caught below, so only that record is skipped.
							String typeObjectEntity =
									entity.getJSONObject("attributes")
											.getString("type");

							// A record counts when its type equals the mapped object ignoring case
							// and the field is non-null under its configured name, or, for the
							// object's first mandatory field only, under the lowercased name.
							// Example: mapping Account.Name, record
							// {"attributes":{"type":"account"},"name":"Acme"} passes if Name is
							// the first mandatory field.
							if (objectName.equalsIgnoreCase(typeObjectEntity) &&
									(!entity.isNull(sfObjectField) || (isMandatoryField && !entity.isNull(sfObjectField.toLowerCase())))
							) {
								// Multipicklist values are read only under the configured field
								// name, never the lowercased one.
								if(sfObjectFieldType.equalsIgnoreCase("multipicklist")){
									values.addAll(getMultiPickListValuesAsSet(entity.getString(sfObjectField)));
								}else{
									// Chooses the lowercased key when the configured key is null;
									// the condition above limits that case to the mandatory field.
									String rightSfObjectField = entity.isNull(sfObjectField) ? sfObjectField.toLowerCase() : sfObjectField;
									values.add(entity.getString(rightSfObjectField));
								}
							}
						}
						catch(JSONException jsonException) {
							logger.warn("Cannot read content for Salesforce Entity with id=" + salesforceEntity.getSfEntityId().getId(), jsonException);
						}
					}
				}
			}
			
			// An empty set is turned into null so Jira treats the field as having no value.
			if(values.isEmpty()) {
				return null;
			}
		
			return values;
		}
		catch (ZCustomFieldsServiceException zCustomFieldsServiceException) {
			logger.warn("Cannot get value for ZCustomField with id={} from Issue with key={}", customField.getId(), issue.getKey(), zCustomFieldsServiceException);
		}
		catch (SalesforceMetadataServiceException salesforceMetadataServiceException) {
			logger.warn("Cannot get value for ZCustomField with id=" + customField.getId() + " from Issue with key=" + issue.getKey(), salesforceMetadataServiceException);
		}
		catch (NullPointerException nullPointerException) {
			logger.warn("Cannot get value for ZCustomField with id={} from Issue with key={}, ZCustomField is not available", customField.getId(), issue.getKey(), nullPointerException);
		}
		catch(Exception exception) {
			logger.warn("Cannot get value for ZCustomField with id={} from Issue with key={}, unknown error", customField.getId(), issue.getKey(), exception);
		}
		
		return null;
	}

	/**
	 * True when the field equals, ignoring case, the first entry of the object's mandatory field
	 * list.
	 */
	private boolean isMandatoryField(String sfObject, String sfObjectField) {
		List<String> mandatoryFields = SfObjectUtils.getObjectMandatoryFields(sfObject);
		return sfObjectField.equalsIgnoreCase(mandatoryFields.get(0));
	}

	/**
	 * Salesforce stores a multipicklist as one ';'-separated string; this splits it into separate
	 * entries.
	 */
	private Set<String> getMultiPickListValuesAsSet(String multiPickListValuesAsString){
		return StringUtils.explodeRemovingRepeated(multiPickListValuesAsString, ";");
	}
	
	/**
	 * Returns an empty map whenever there are no valid records or the contexts cannot be loaded.
	 */
	private Map<ZSfContext, Set<SfEntity>> getSfEntitiesBySfContext(Issue issue) {
		Map<ZSfContext, Set<SfEntity>> sfEntitiesBySfContext = new HashMap<ZSfContext, Set<SfEntity>>();
    	List<EntityProperty> sfEntityProperties = zJiraEntityPropertyService.getSfEntityProperties(issue.getId());
    	List<SfEntity> sfEntities = new ArrayList<SfEntity>();
    	
    	sfEntityProperties.forEach(entityProperty -> {
    		String key = entityProperty.getKey();
    		
    		// Properties whose keys fail validation are ignored; those whose values are not valid
    		// JSON are logged and dropped.
    		if (sfEntityPropertyKeyValidator.validate(key)) {
    			try {
    				sfEntities.add(new SfEntity(SfEntityId.newInstance(entityProperty.getKey()), new JSONObject(entityProperty.getValue())));
    			}
    			catch (JSONException jsonException) {
    				logger.warn("Failed to parse value for key=" + entityProperty.getKey(), jsonException);
    			}
    		}
    	});
    	
    	// Returning early avoids fetching all contexts when the issue has no Salesforce records.
    	if(sfEntities.isEmpty()) {
    		return sfEntitiesBySfContext;
    	}
    	
    	List<ZSfContext> zSfContexts = null;
    	
		try {
			zSfContexts = zSfContextService.getAllSfContexts();
		} 
		catch (Exception exception) {
			logger.warn("Cannot retrieve All Salesforce Contexts", exception);
			// A failed context lookup yields an empty map, so the field shows no value.
			return sfEntitiesBySfContext;
		}
		
		// If two contexts report the same org id, the later one in the list replaces the earlier.
		Map<String, ZSfContext> activeContextsByOrgId = new HashMap<String, ZSfContext>();
		
		for (ZSfContext context : zSfContexts) {
			activeContextsByOrgId.put(context.getOrgId(), context);
		}
		
		Map<String, Set<SfEntity>> entitiesByOrgId = new HashMap<String, Set<SfEntity>>();
		
		for(SfEntity sfEntity : sfEntities) {
			String orgId = sfEntity.getSfEntityId().getOrgId();
			
			// Records belonging to an org with no known context are dropped.
			if (!activeContextsByOrgId.containsKey(orgId)) {
				continue;
			}
	    	
	    	Set<SfEntity> entities = entitiesByOrgId.get(orgId);
	    	
	    	if(entities == null) {
	    		entities = new HashSet<SfEntity>();
	    	}
	    	
	    	entities.add(sfEntity);
	    	entitiesByOrgId.put(orgId, entities);
		}
		
        // Re-keys the grouped records from org id to the matching context object.
        for (String orgId : entitiesByOrgId.keySet()) {
        	sfEntitiesBySfContext.put(activeContextsByOrgId.get(orgId), entitiesByOrgId.get(orgId));
        } 
                    
        return sfEntitiesBySfContext;
	}
}
