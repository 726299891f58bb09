/*
 * Wraps a list of custom field mapping results in one holder, which is set and read as a whole.
 */
package com.quatatia.salesforce.jira.rest.beans;

import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;

import java.util.List;

public class ZCustomFieldSettingsBean {

	/**
	 * Stays null until setMapping is called.
	 */
	public List<ZCustomFieldWithMappingResult> mapping;
	
	public void setMapping(List<ZCustomFieldWithMappingResult> mapping) {

		this.mapping = mapping;
	}
	
	public List<ZCustomFieldWithMappingResult> getMapping() {

		return this.mapping;
	}

}
