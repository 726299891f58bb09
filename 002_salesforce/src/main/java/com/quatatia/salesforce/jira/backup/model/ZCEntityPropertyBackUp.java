package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one issue entity property: its key and its JSON value.
 */
public class ZCEntityPropertyBackUp {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
