/*
 * Finds which custom lookup field on the Salesforce ZIssue_SF object points at a given object
 * type. The object's describe JSON is fetched through the resource service, its reference fields
 * are indexed by target type, and the requested type is looked up, failing with
 * FieldNotFoundException when absent.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.FieldNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class SalesforceObjectEntityServiceImpl implements SalesforceObjectEntityService {

	private final SalesforceResourceService salesforceResourceService;

	public SalesforceObjectEntityServiceImpl(final SalesforceResourceService salesforceResourceService) {
		this.salesforceResourceService = salesforceResourceService;
	}

	@Override
	public String getSfObjectEntityField(final ZSfContext zSfContext, final String conceptName) throws Exception {
		final JSONObject zIssueDescribe = salesforceResourceService.getSfObjectDescribe(zSfContext, "zsfjira__ZIssue_SF__c");
		final Map<String, String> mapEntitiesFields = new HashMap<String, String>();

		final JSONArray fields = zIssueDescribe.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++ ) {
			final JSONObject fieldObj = fields.getJSONObject(i);
			// Only custom reference fields with at least one target qualify, and only the first
			// entry of referenceTo is used as the key.
			if (fieldObj.getString("type").equals("reference") && fieldObj.optJSONArray("referenceTo") != null
							&& fieldObj.optJSONArray("referenceTo").length() > 0 && fieldObj.getBoolean("custom")) {
				// Links back to the ZIssue object itself, namespaced or not, are left out of the
				// map.
				if (!fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("zsfjira__ZIssue__c")
								&& !fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("ZIssue__c")) {
					mapEntitiesFields.put(fieldObj.optJSONArray("referenceTo").getString(0), fieldObj.getString("name"));
				}
			}
		}

		// The lookup is case-sensitive, unlike the ZIssue filter above; if two fields target the
		// same type, the later one in the describe wins.
		final String sfObjectEntityField = mapEntitiesFields.get(conceptName);
		if (sfObjectEntityField == null) {
			throw new FieldNotFoundException("There is no reference field value equal to " + conceptName);
		}
		return sfObjectEntityField;
	}

}
