/*
 * Snapshots a settings entity into a backup value: mapped fields, four Boolean options and the id
 * of the org the settings' connection belongs to. The copying constructor is the only place the
 * entity is read. After that the backup is independent of the entity and can be read or changed
 * through its accessors.
 */
package com.quatatia.salesforce.jira.backup.model;

import com.quatatia.salesforce.ao.ZCSalesforceSettings;

public class ZCSalesforceSettingBackup {
	
	private String mappedFields;
	/**
	 * These use the Boolean wrapper rather than boolean, so an instance made with the no-arg
	 * constructor reports null, not false.
	 */
	private Boolean salesforceFile;
	private Boolean objectUnlink;
	private Boolean objectLink;
	private Boolean objectCreate;
	private String orgId;
	
	/**
	 * Leaves every field null, so it can only be filled in afterwards through the setters.
	 */
	public ZCSalesforceSettingBackup() {
		
	}
	
	/**
	 * The entity must not be null, and getSalesforceConnection() must return a non-null
	 * connection, or the call to getOrgId() throws a NullPointerException.
	 */
	public ZCSalesforceSettingBackup(ZCSalesforceSettings zcSalesforceSettings) {
		mappedFields = zcSalesforceSettings.getMappedFields();
		salesforceFile = zcSalesforceSettings.isSalesforceFile();
		objectLink = zcSalesforceSettings.isObjectLink();
		objectUnlink = zcSalesforceSettings.isObjectUnlink();
		objectCreate = zcSalesforceSettings.isObjectCreate();
		orgId = zcSalesforceSettings.getSalesforceConnection().getOrgId();
	}

	public String getMappedFields() {
		return mappedFields;
	}

	public void setMappedFields(String mappedFields) {
		this.mappedFields = mappedFields;
	}

	public Boolean getSalesforceFile() {
		return salesforceFile;
	}

	public void setSalesforceFile(Boolean salesforceFile) {
		this.salesforceFile = salesforceFile;
	}

	public Boolean getObjectUnlink() {
		return objectUnlink;
	}

	public void setObjectUnlink(Boolean objectUnlink) {
		this.objectUnlink = objectUnlink;
	}

	public Boolean getObjectLink() {
		return objectLink;
	}

	public void setObjectLink(Boolean objectLink) {
		this.objectLink = objectLink;
	}

	public Boolean getObjectCreate() {
		return objectCreate;
	}

	public void setObjectCreate(Boolean objectCreate) {
		this.objectCreate = objectCreate;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
