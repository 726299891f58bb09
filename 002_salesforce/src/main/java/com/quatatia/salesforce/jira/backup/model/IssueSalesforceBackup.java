package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one stored link between an issue and a Salesforce record (the AO model before entity properties).
 */
public class IssueSalesforceBackup {

	private String salesforceId;
	private String issueKey;
	private Boolean selected;
	private Boolean issueWasCreated;

	public String getSalesforceId() {
		return salesforceId;
	}

	public void setSalesforceId(String salesforceId) {
		this.salesforceId = salesforceId;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Boolean getIssueWasCreated() {
		return issueWasCreated;
	}

	public void setIssueWasCreated(Boolean issueWasCreated) {
		this.issueWasCreated = issueWasCreated;
	}
}
