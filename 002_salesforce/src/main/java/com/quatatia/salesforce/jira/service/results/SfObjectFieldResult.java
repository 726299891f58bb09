package com.quatatia.salesforce.jira.service.results;

/**
 * A field of a Salesforce object, with its type and whether it is shown.
 */
public class SfObjectFieldResult {

	public String name;
	public String label;
	public String type;
	public boolean visible;

	public SfObjectFieldResult(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
