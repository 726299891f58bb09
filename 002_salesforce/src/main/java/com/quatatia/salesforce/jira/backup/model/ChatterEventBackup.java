package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one Chatter event setting: the Jira event type id and whether it posts to Chatter.
 */
public class ChatterEventBackup {

	private Long eventKey;
	private Boolean checked;

	public Long getEventKey() {
		return eventKey;
	}

	public void setEventKey(Long eventKey) {
		this.eventKey = eventKey;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
}
