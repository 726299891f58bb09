/*
 * Contract for reading object settings of all connected Salesforce orgs and serializing a reduced
 * JSON form.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.service.results.ObjectSettingResult;

import java.util.List;

public interface SalesforceObjectSettingsService {

	 List<ObjectSettingResult> getObjectSettings() throws Exception;
	 String getReducedObjectSettingsAsString(List<ObjectSettingResult> objectSettingResults) throws Exception;

}
