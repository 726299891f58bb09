package com.quatatia.salesforce.rest.beans;

/**
 * One field change of a Chatter "Bundle" feed element: the field, its old value and its new value.
 */
public class BundledChange {
	private final String fieldName;
	private final String oldValue;
	private final String newValue;

	public BundledChange(String fieldName, String oldValue, String newValue) {
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
}
