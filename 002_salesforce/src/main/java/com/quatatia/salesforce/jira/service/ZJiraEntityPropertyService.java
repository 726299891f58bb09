/*
 * Declares operations on JSON properties attached to Jira issues: writing raw values, writing SF
 * entity values keyed by entity and org id, marking an issue as created from an entity, and
 * listing, streaming, counting and deleting these properties. Only setSfEntityProperty declares a
 * checked exception.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.util.Visitor;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;

import java.util.List;
import java.util.Set;

public interface ZJiraEntityPropertyService {

	void putIssueEntityProperty(Long issueId, String propertyKey, String jsonValue);
	
	void removeAllQuataTiaEntityProperties();

	void streamAllSFEntityProperties(Visitor<EntityProperty> visitor);
	
	long countSfEntityRelationshipsByOrgId(String orgId);

	long countAllSfEntityRelationships();
	
	long countCreatedFromProperties();

	/**
	 * The implementation rejects a blank orgId and shortens only the named fields before storing.
	 */
	void setSfEntityProperty(Long issueId, String entityId, String orgId, JSONObject propertyValue, Set<String> fieldsToTruncate) throws ZJiraEntityPropertyException;
	
	void setCreatedFromProperty(Long issueId, String sfEntityId);

	List<String> retrieveSFEntityPropertyKeyListFromIssue(long issueId);
	
	void removeEntityPropertyByEntityIdAndPropertyKey(long issueId, String propertyKey);

	List<EntityProperty> getSfEntityProperties(Long entityId);

}
