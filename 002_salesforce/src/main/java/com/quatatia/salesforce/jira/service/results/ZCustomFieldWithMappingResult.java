/*
 * Extends ZCustomFieldResult with the Salesforce object name and field name that the custom field
 * is mapped to.
 */
package com.quatatia.salesforce.jira.service.results;

public class ZCustomFieldWithMappingResult extends ZCustomFieldResult {

	/**
	 * Public as well as exposed through accessors, so it can be read or written directly. It stays
	 * null until set.
	 */
	public String sfObject;
	public String sfObjectField;

	/**
	 * No-argument constructor, leaving both mapping fields null.
	 */
	public ZCustomFieldWithMappingResult() {
	}

	public ZCustomFieldWithMappingResult(String id) {
		super(id);
	}

	public ZCustomFieldWithMappingResult(String id, String name) {
		super(id, name);
	}

	public String getSfObject() {
		return sfObject;
	}

	public void setSfObject(String sfObject) {
		this.sfObject = sfObject;
	}

	public String getSfObjectField() {
		return sfObjectField;
	}

	public void setSfObjectField(String sfObjectField) {
		this.sfObjectField = sfObjectField;
	}
}
