/*
 * Carries one concept's backup data as seven independent String properties: its name, metadata,
 * property order, property mapping, object configuration, schema and org id. The class only stores
 * values, so each one stays null until its setter runs. No format is enforced for any of them.
 */
package com.quatatia.salesforce.jira.backup.model;

public class SalesforceConceptBackup {
	private String conceptName;
    private String metadata;
    /**
     * Order and mapping are stored as opaque strings, and nothing here keeps them consistent with
     * each other or with the schema.
     */
    private String propertiesOrder;
    private String propertiesMapping;
    private String objectConfiguration;
    private String schema;
    /**
     * The org id is carried with each concept, so a single backup can hold concepts for more than
     * one org.
     */
    private String orgId;
    
	public String getConceptName() {
		return conceptName;
	}
	
	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	
	public String getMetadata() {
		return metadata;
	}
	
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
	
	public String getPropertiesOrder() {
		return propertiesOrder;
	}
	
	public void setPropertiesOrder(String propertiesOrder) {
		this.propertiesOrder = propertiesOrder;
	}
	
	public String getPropertiesMapping() {
		return propertiesMapping;
	}
	
	public void setPropertiesMapping(String propertiesMapping) {
		this.propertiesMapping = propertiesMapping;
	}
	
	public String getObjectConfiguration() {
		return objectConfiguration;
	}
	
	public void setObjectConfiguration(String objectConfiguration) {
		this.objectConfiguration = objectConfiguration;
	}
	
	public String getSchema() {
		return schema;
	}
	
	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

}
