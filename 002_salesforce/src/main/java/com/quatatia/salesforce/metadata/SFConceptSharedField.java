/*
 * Builds a tree of shared fields from nested JSON: each object gives a name, a display flag and an
 * optional sharedFields array, whose objects are parsed recursively into child nodes.
 */
package com.quatatia.salesforce.metadata;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SFConceptSharedField {
	private String name;
	private boolean jiraDisplay = false;
	private List<SFConceptSharedField> sharedFields;

	public SFConceptSharedField(JSONObject sharedField) {
		if (sharedField != null) {
			this.name = sharedField.optString("name");
			this.jiraDisplay = sharedField.optBoolean("jiraDisplay");

			JSONArray sharedFieldsArray = sharedField.optJSONArray("sharedFields");
			// Unlike referenceTo in the field metadata, an empty array here still yields an empty
			// list; only a missing array leaves sharedFields null.
			if (sharedFieldsArray != null) {
				this.sharedFields = new ArrayList<SFConceptSharedField>();

				for (int i = 0; i < sharedFieldsArray.length(); i++) {
					JSONObject sfieldObj = sharedFieldsArray.optJSONObject(i);
					if (sfieldObj != null) {
						sharedFields.add(new SFConceptSharedField(sfieldObj));
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public boolean shouldDisplay() {
		return jiraDisplay;
	}

	public List<SFConceptSharedField> getSharedFields() {
		return sharedFields;
	}

}
