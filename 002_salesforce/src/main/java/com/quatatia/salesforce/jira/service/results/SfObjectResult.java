package com.quatatia.salesforce.jira.service.results;

/**
 * A Salesforce object by name and label. Results order by name, so a sorted set keeps one per
 * object.
 */
public class SfObjectResult implements Comparable<SfObjectResult> {

	public String name;
	public String label;

	public SfObjectResult(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int compareTo(SfObjectResult other) {
		return name.compareTo(other.name);
	}
}
