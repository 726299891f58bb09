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
	JSONObject retrieveObjectsDetails(ZSfContext context, String objectType, String soql) throws Exception;
	SfDetailsResult buildDetails(ZSfContext context, JSONObject objectRaw, String entityId, String conceptLabel, SFConceptMetadata sfConceptMetadata, String issueKey) throws Exception;
	/**
	 * Builds the SOQL query text that reads the record with the given entityId from the given
	 * concept, selecting the fields of its metadata.
	 */
	String buildSOQL(String entityId, String concept, SFConceptMetadata sfConceptMetadata);
	boolean hasValidConceptValues(JSONObject conceptValues);
}
