/*
 * Holds fixed knowledge about Salesforce object types: the fields that identify a record of each
 * type, by API name or by label; the field types and field names to ignore; and the fields a
 * layout describe response marks as required. The label method mirrors the API-name method branch
 * for branch. The alternative Email and Name fields for User and Group have no label branch.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SfObjectUtils {

	public static final String USER_SF_OBJECT = "User";
	public static final String GROUP_SF_OBJECT = "Group";

	/**
	 * Returns each object type's label list joined with semicolons, so Case maps to "Case
	 * Number;Subject".
	 */
	public static Map<String, String> getObjectMandatoryFields(Set<String> sfObjects) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String sfObject : sfObjects) {
			fields.put(sfObject, org.apache.commons.lang3.StringUtils.join(getObjectMandatoryFieldsLabel(sfObject), ";" ));
		}
		return fields;
	}

	/**
	 * Uses the default fields, so User and Group get Name.
	 */
	public static List<String> getObjectMandatoryFields(String sfObject) {
		return getObjectMandatoryFields(sfObject, false);
	}

	/**
	 * Type names are matched case-insensitively. Any type not listed falls back to Name, including
	 * User and Group when useAlternativeMandatoryField is false. With the flag set, User and Group
	 * yield Email and then Name.
	 */
	public static List<String> getObjectMandatoryFields(String sfObject, boolean useAlternativeMandatoryField) {
		List<String> fields = new ArrayList<String>();
		if (sfObject.equalsIgnoreCase("Case")) {
			fields.add("CaseNumber");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Incident")) {
			fields.add("IncidentNumber");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Problem")) {
			fields.add("ProblemNumber");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Event") || sfObject.equalsIgnoreCase("Task")) {
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Solution")) {
			fields.add("SolutionNumber");
		} else if (sfObject.equalsIgnoreCase("Idea") || sfObject.equalsIgnoreCase("ContentVersion")) {
			fields.add("Title");
		} else if (sfObject.equalsIgnoreCase("Contract")) {
			fields.add("ContractNumber");
		} else if (sfObject.equalsIgnoreCase("AssetRelationship")) {
			fields.add("AssetRelationshipNumber");
		} else if (sfObject.equalsIgnoreCase("Announcement")) {
			fields.add("FeedItemId");
		} else if ((sfObject.equalsIgnoreCase(USER_SF_OBJECT) || sfObject.equalsIgnoreCase(GROUP_SF_OBJECT))
				&& useAlternativeMandatoryField) {
			fields.add("Email");
			fields.add("Name");
		} else {
			fields.add("Name");
		}
		return fields;
	}

	/**
	 * Follows the same branches as the API-name method without the alternative flag and returns
	 * display labels, so AssetRelationship gives Asset Relationship Number.
	 */
	public static List<String> getObjectMandatoryFieldsLabel(String sfObject) {
		List<String> fields = new ArrayList<String>();
		if (sfObject.equalsIgnoreCase("Case")) {
			fields.add("Case Number");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Incident")) {
			fields.add("Incident Number");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Problem")) {
			fields.add("Problem Number");
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Event") || sfObject.equalsIgnoreCase("Task")) {
			fields.add("Subject");
		} else if (sfObject.equalsIgnoreCase("Solution")) {
			fields.add("Solution Number");
		} else if (sfObject.equalsIgnoreCase("Idea") || sfObject.equalsIgnoreCase("ContentVersion")) {
			fields.add("Title");
		} else if (sfObject.equalsIgnoreCase("Contract")) {
			fields.add("Contract Number");
		} else if (sfObject.equalsIgnoreCase("AssetRelationship")) {
			fields.add("Asset Relationship Number");
		} else if (sfObject.equalsIgnoreCase("Announcement")) {
			fields.add("Feed Item ID");
		}  else {
			fields.add("Name");
		}
		return fields;
	}

	/**
	 * Type names are listed in lowercase, and each call builds a new modifiable list.
	 */
	public static List<String> getIgnoredObjectTypes() {
		List<String> types = new ArrayList<String>();
		types.add("id");
		types.add("encryptedstring");
		types.add("datetime");
		types.add("time");
		types.add("location");
		types.add("address");
		return types;
	}

	/**
	 * Each call builds a new list, so a caller may change it without affecting other callers.
	 */
	public static List<String> getIgnoredObjectFields() {
		List<String> fields = new ArrayList<String>();
		fields.add("CaseNumber");
		fields.add("RecordTypeId");
		fields.add("IsDeleted");
		fields.add("IsClosed");
		fields.add("CreatedById");
		fields.add("LastModifiedById");
		fields.add("ParentId");
		fields.add("OwnerId");
		return fields;
	}
	
	/**
	 * Strips a trailing " ID", so Account ID becomes Account. replace removes every " ID" in the
	 * label, not only the last one.
	 */
	public static String removeIDPostfix(String label) {
		if (label.endsWith(" ID")) {
			return label.replace(" ID", "");
		}
		return label;
	}
	
	/**
	 * Walks sections, then rows, then items of a layout describe result, and collects required
	 * field names in layout order. A missing detailLayoutSections, layoutRows or layoutItems array
	 * throws JSONException, while an item without a required key counts as not required.
	 */
	public static List<String> getSfObjectRequiredFields(JSONObject jsonObject) throws JSONException {
		JSONArray detailLayoutSections = jsonObject.getJSONArray("detailLayoutSections");
		
		List<String> required = new ArrayList<String>();
		for (int i=0; i<detailLayoutSections.length(); i++) {
			JSONObject detailLayoutSection = detailLayoutSections.getJSONObject(i);
			JSONArray layoutRows = detailLayoutSection.getJSONArray("layoutRows");
			for (int j=0; j<layoutRows.length(); j++) {
				JSONObject layoutRow = layoutRows.getJSONObject(j);
				JSONArray layoutItems = layoutRow.getJSONArray("layoutItems");
				for (int k=0; k<layoutItems.length(); k++) {
					JSONObject layoutItem = layoutItems.getJSONObject(k);
					if (layoutItem.has("required") && layoutItem.getBoolean("required")) {
						// Only the first layout component is read, so an item holding several
						// fields contributes just one name.
						String fieldName = layoutItem.getJSONArray("layoutComponents").getJSONObject(0).getString("value");
						required.add(fieldName);
					}
				}
			}
		}
		
		return required;
	}

}
