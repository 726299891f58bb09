package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one application property; its category is written as the enclosing element's attribute.
 */
public class ZCApplicationPropertyBackup {

	private String name;
	private String type;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
