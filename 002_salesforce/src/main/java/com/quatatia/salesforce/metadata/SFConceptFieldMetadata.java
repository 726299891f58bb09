/*
 * Holds one field's description, read once from a JSON object in the constructor: its type, label,
 * relationship name and the names of the concepts it references, all exposed through getters.
 */
package com.quatatia.salesforce.metadata;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SFConceptFieldMetadata {
	
	private String name;
	private String label;
	private String type;
	private String relationshipName;
	private List<String> referenceTo;
		
	public SFConceptFieldMetadata(String name, JSONObject fieldMetadata) {
		this.name = name;
		if(fieldMetadata != null) {
			this.type = fieldMetadata.optString("type");
			this.label = fieldMetadata.optString("label");
			this.relationshipName = fieldMetadata.optString("relationshipName");
			JSONArray refToArray = fieldMetadata.optJSONArray("referenceTo");
			// The list is created only when the array has at least one entry, so getReferenceTo
			// returns null for a missing or empty array (for example, "referenceTo": [] gives
			// null), and callers must check for null.
			if(refToArray != null && refToArray.length() > 0) {
				this.referenceTo = new ArrayList<String>();
				for(int i =0; i < refToArray.length(); i++) {
					String concept = refToArray.optString(i);
					if(concept != null) {
						referenceTo.add(concept);
					}
				}
			}			
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public List<String> getReferenceTo() {
		return referenceTo;
	}
	
}
