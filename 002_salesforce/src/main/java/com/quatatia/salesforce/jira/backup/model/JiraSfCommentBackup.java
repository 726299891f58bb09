package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one link between a Jira comment and a Salesforce comment.
 */
public class JiraSfCommentBackup {

	private Long jiraId;
	private String salesforceId;

	public Long getJiraId() {
		return jiraId;
	}

	public void setJiraId(Long jiraId) {
		this.jiraId = jiraId;
	}

	public String getSalesforceId() {
		return salesforceId;
	}

	public void setSalesforceId(String salesforceId) {
		this.salesforceId = salesforceId;
	}
}
