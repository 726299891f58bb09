package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of the custom fields configuration: the Salesforce object field mapping of the custom field types.
 */
public class ZCustomFieldsConfigBackup {

	private String sfObjectFieldCFTMapping;

	public String getSfObjectFieldCFTMapping() {
		return sfObjectFieldCFTMapping;
	}

	public void setSfObjectFieldCFTMapping(String sfObjectFieldCFTMapping) {
		this.sfObjectFieldCFTMapping = sfObjectFieldCFTMapping;
	}
}
