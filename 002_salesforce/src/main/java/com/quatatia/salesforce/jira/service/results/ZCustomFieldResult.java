package com.quatatia.salesforce.jira.service.results;

/**
 * A Jira custom field of the plug-in, by id and name.
 */
public class ZCustomFieldResult {

	public String id;
	public String name;

	public ZCustomFieldResult() {
	}

	public ZCustomFieldResult(String id) {
		this.id = id;
	}

	public ZCustomFieldResult(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
