/*
 * Stores, queries, counts and deletes JSON properties on issues through Jira's
 * JsonEntityPropertyManager, always under the issue entity name. Keys are built from prefix
 * constants in ZIssueEntityPropertyServiceImpl, so writes and prefix queries must use the same key
 * shapes. SF entity keys have the form prefix + entityId + "_" + orgId, and created-from keys have
 * the form prefix + entityId. Every write goes through putJiraEntityProperty.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.util.Visitor;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.rest.util.JsonUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ZJiraEntityPropertyServiceImpl implements ZJiraEntityPropertyService {
	/**
	 * Entity name passed to every query and put, which scopes all reads, counts and deletes to
	 * issue properties.
	 */
	public static final String ISSUE_ENTITY_NAME = "IssueProperty";
	private final JsonEntityPropertyManager jsonEntityPropertyManager;
	
	public ZJiraEntityPropertyServiceImpl(JsonEntityPropertyManager jsonEntityPropertyManager){
	    this.jsonEntityPropertyManager = jsonEntityPropertyManager;
	}
	
	@Override
	public void putIssueEntityProperty(Long issueId, String propertyKey, String jsonValue){
		putJiraEntityProperty(ZJiraEntityPropertyServiceImpl.ISSUE_ENTITY_NAME, issueId, propertyKey, jsonValue );
	}
	
	@Override
	public void removeAllQuataTiaEntityProperties(){
		// None of these three deletes filter by entity id, so they clear matching properties on
		// every issue.
		removeEntityPropertyByEntityNameAndPropertyKeyPrefix(ISSUE_ENTITY_NAME,ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX);
		removeEntityPropertyByEntityNameAndPropertyKeyPrefix(ISSUE_ENTITY_NAME,ZIssueEntityPropertyServiceImpl.CREATED_FROM_KEY_PREFIX);
		removeEntityPropertyByEntityNameAndPropertyKey(ISSUE_ENTITY_NAME,ZIssueEntityPropertyServiceImpl.RELATED_SF_PROPERTY_KEY_NAME);
	}
	
	@Override
	public void streamAllSFEntityProperties(Visitor<EntityProperty> visitor){
		visitEntityProperties( ISSUE_ENTITY_NAME, ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX, visitor);
	}
	
	@Override
	public void setSfEntityProperty(Long issueId, String entityId, String orgId, JSONObject propertyValue, Set<String> fieldsToTruncate) throws ZJiraEntityPropertyException {

		// The check runs before any key is built, so a blank orgId writes nothing.
		if (StringUtils.isBlank(orgId)) {
			throw new ZJiraEntityPropertyException("OrgId cannot be null or blank.");
		}
		String propertyKey;
		// For example, entityId "001A" and orgId "00D1" give the key prefix + "001A_00D1".
		propertyKey = ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX + entityId +"_" + orgId;
		
		// A null or empty set skips truncation and stores propertyValue unchanged.
		if (fieldsToTruncate != null && !fieldsToTruncate.isEmpty()) {
			JSONObject fixedPropertyValue;
			try {
				// Only the named fields are shortened, using the limit and the suffix text taken
				// from the same constants class. A JSONException is rethrown wrapped in the
				// checked service exception.
				fixedPropertyValue = JsonUtils.truncateLongStrings(propertyValue, fieldsToTruncate, 
						ZIssueEntityPropertyServiceImpl.MAX_ENTITY_PROPERTY_STRING_VAL_LENGTH, ZIssueEntityPropertyServiceImpl.MAX_ENTITY_PROPERTY_STRING_VAL_MORE_TEXT);
			} catch (JSONException e) {
				throw new ZJiraEntityPropertyException("JSON exception trying to truncate long strings in propertyValues values",e);
			}
			putIssueEntityProperty(issueId, propertyKey, fixedPropertyValue.toString() );						
		} else {
			putIssueEntityProperty(issueId, propertyKey, propertyValue.toString() );						
		}								
	}
	
	@Override
	public void setCreatedFromProperty(Long issueId, String entityId) {
		String propertyKey = ZIssueEntityPropertyServiceImpl.CREATED_FROM_KEY_PREFIX + entityId;
		// The empty object means the key alone records which entity the issue was created from.
		String propertyValue = "{}";
		
		putIssueEntityProperty(issueId, propertyKey, propertyValue);
	}
	  
	@Override
	public List<String> retrieveSFEntityPropertyKeyListFromIssue(long issueId) {
		
		// The "%" is appended here, while the private visit and delete helpers append it
		// themselves, so callers of those helpers pass the bare prefix.
		String prefixPattern = ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX+"%";
		
		return jsonEntityPropertyManager.query()
				.entityName(ISSUE_ENTITY_NAME)
				.entityId(issueId)
				.keyPrefix(prefixPattern)
				.findKeys();
	}
	
	@Override
	public void removeEntityPropertyByEntityIdAndPropertyKey(long issueId, String propertyKey) {
		// Scoped by issue id and exact key, so only that single property is removed.
		jsonEntityPropertyManager.query()
			.entityName(ISSUE_ENTITY_NAME)
			.entityId(issueId)
			.key(propertyKey)
			.delete();	
	}
	
	@Override
	public List<EntityProperty> getSfEntityProperties(Long entityId) {
		String prefixPattern = ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX+"%";

		return jsonEntityPropertyManager.query()
				.entityName(ISSUE_ENTITY_NAME)
				.entityId(entityId)
				.keyPrefix(prefixPattern)
				.find();
	}
	
	@Override
	public long countSfEntityRelationshipsByOrgId(String orgId ) {
		// When orgId is present, it is appended after the "%". This lines up with the "_" + orgId
		// tail written by setSfEntityProperty. A blank orgId leaves the pattern the same as in
		// countAllSfEntityRelationships.
		String prefixPattern = ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX + "%" ;
		
		if(!StringUtils.isBlank(orgId))
			prefixPattern += orgId;
		
		return countEntityPropertiesByEntityNameAndPropertyKeyPrefix(ISSUE_ENTITY_NAME,prefixPattern);
	}
	
	@Override
	public long countAllSfEntityRelationships( ) {
		String prefixPattern = ZIssueEntityPropertyServiceImpl.SF_ENTITY_KEY_PREFIX + "%";
		return countEntityPropertiesByEntityNameAndPropertyKeyPrefix(ISSUE_ENTITY_NAME,prefixPattern);
	}
	
	@Override
	public long countCreatedFromProperties( ) {
		return countEntityPropertiesByEntityNameAndPropertyKeyPrefix(ISSUE_ENTITY_NAME, ZIssueEntityPropertyServiceImpl.CREATED_FROM_KEY_PREFIX + "%");
	}
	
	/**
	 * Receives a JSON represented in string and store it in the given issue
	 */
	private void putJiraEntityProperty(String entityName, Long entityId, String propertyKey, String jsonValue){
		// Passes no user and no event function, and the false flag turns off event dispatch for
		// this write.
		jsonEntityPropertyManager.put(null, entityName, entityId, propertyKey, jsonValue, null, false );
	}
	
	private void removeEntityPropertyByEntityNameAndPropertyKeyPrefix(String entityName, String entityPropertyKeyPrefix){
		jsonEntityPropertyManager.query()
			.entityName(entityName)
			.keyPrefix(entityPropertyKeyPrefix+"%")
			.delete();		
	}
	
	private void removeEntityPropertyByEntityNameAndPropertyKey(String entityName, String entityPropertyKey){
		jsonEntityPropertyManager.query()
			.entityName(entityName)
			.key(entityPropertyKey)
			.delete();		
	}
	
	/**
	 * Unlike the visit and delete helpers, this helper does not append "%", so the caller must
	 * supply the full pattern.
	 */
	private long countEntityPropertiesByEntityNameAndPropertyKeyPrefix(String entityName, String entityPropertyKeyPrefix){  
		return jsonEntityPropertyManager.query()
			.entityName(entityName)
			.keyPrefix(entityPropertyKeyPrefix)
			.count();
	}
	
	/**
	 * The raw Visitor lets the typed visitor from streamAllSFEntityProperties pass straight to
	 * find, which hands each matching property to it.
	 */
	private void visitEntityProperties( String entityName, String keyPrefix, Visitor visitor ){
		jsonEntityPropertyManager.query()
			.entityName(entityName)
			.keyPrefix(keyPrefix+"%")
			.find(visitor);
	}

	
}
