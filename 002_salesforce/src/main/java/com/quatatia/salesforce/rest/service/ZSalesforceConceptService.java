/*
 * Declares a service that checks concept metadata JSON, whose keys are concept names, and stores
 * each concept's metadata.
 */
package com.quatatia.salesforce.rest.service;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;

public interface ZSalesforceConceptService {

	/**
	 * The shown implementation adds each concept's save failure to errors instead of throwing it.
	 */
	void upsertConcept(ZSfContext zSfContext, JSONObject body, Collection<String> errors);

	void validateMetadataJSON(JSONObject obj) throws Exception;

	void synchronizeConcepts(ZSfContext zSfContext, JSONObject conceptProperties) throws Exception;

}
