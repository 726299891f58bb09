/*
 * Mutable holder for two lists of result objects, each set and read through plain accessors with
 * no checks. The setters keep the list reference they are given, so later edits to that list show
 * through the getter.
 */
package com.quatatia.salesforce.jira.service.results;

import java.util.List;

public class ZCustomFieldsResult {
	
	/**
	 * Null until its setter runs, so the getter returns null rather than an empty list.
	 */
	private List<ZCustomFieldResult> salesforceLinksCFTypeList;
	
	/**
	 * Same rule: unset means null, and a null passed to the setter is stored as is.
	 */
	private List<ZCustomFieldWithMappingResult> salesforceFieldCFTypeList;
	
	public List<ZCustomFieldResult> getSalesforceLinksCFTypeList() {
		return salesforceLinksCFTypeList;
	}
	
	public void setSalesforceLinksCFTypeList(List<ZCustomFieldResult> salesforceLinksCFTypeList) {
		this.salesforceLinksCFTypeList = salesforceLinksCFTypeList;
	}
	
	public List<ZCustomFieldWithMappingResult> getSalesforceFieldCFTypeList() {
		return salesforceFieldCFTypeList;
	}
	
	public void setSalesforceFieldCFTypeList(List<ZCustomFieldWithMappingResult> salesforceFieldCFTypeList) {
		this.salesforceFieldCFTypeList = salesforceFieldCFTypeList;
	}

}
