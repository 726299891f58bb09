package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of one changed property of a Salesforce concept.
 */
public class SfConceptDiffBackup {

	private String conceptName;
	private String propertyName;

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
