/*
 * Holds three permission flags as primitive booleans, so a copy made by the default constructor
 * allows nothing until a setter is called.
 */
package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of the single-org object settings: whether objects may be created, linked and unlinked.
 */
public class SalesforceSettingsBackup {

	/**
	 * A flag that is never set reads false, never null.
	 */
	private boolean allowObjectCreation;
	private boolean allowObjectLink;
	private boolean allowObjectUnlink;

	public boolean isAllowObjectCreation() {
		return allowObjectCreation;
	}

	public void setAllowObjectCreation(boolean allowObjectCreation) {
		this.allowObjectCreation = allowObjectCreation;
	}

	public boolean isAllowObjectLink() {
		return allowObjectLink;
	}

	public void setAllowObjectLink(boolean allowObjectLink) {
		this.allowObjectLink = allowObjectLink;
	}

	public boolean isAllowObjectUnlink() {
		return allowObjectUnlink;
	}

	public void setAllowObjectUnlink(boolean allowObjectUnlink) {
		this.allowObjectUnlink = allowObjectUnlink;
	}
}
