package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.results.SfDetailsResult;
import com.quatatia.salesforce.metadata.SFConceptMetadata;

/**
 * Fetches a Salesforce record's details and turns the raw JSON into a result, guided by the
 * object's concept metadata.
 */
public interface SalesforcePropertiesDetailsService {
	JSONObject retrieveObjectsDetails(ZSfContext context, String objectType, String objectId) throws Exception;
	SfDetailsResult buildDetails(ZSfContext context, JSONObject objectRaw, String objectType, String objectId, SFConceptMetadata sfConceptMetadata, String soql) throws Exception;
	/**
	 * Builds the SOQL query text for the given object and fields.
	 */
	String buildSOQL(String sfObject, String sfFields, SFConceptMetadata sfConceptMetadata);
	boolean hasValidConceptValues(JSONObject conceptValues);
}
