package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one stored Salesforce record (the AO model before entity properties); type is its object's name.
 */
public class SalesforceEntityBackup {

	private String salesforceId;
	private String jsonContent;
	private String value;
	private String url;
	private String type;

	public String getSalesforceId() {
		return salesforceId;
	}

	public void setSalesforceId(String salesforceId) {
		this.salesforceId = salesforceId;
	}

	public String getJsonContent() {
		return jsonContent;
	}

	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
