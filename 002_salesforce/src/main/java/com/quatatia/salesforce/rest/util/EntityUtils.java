/*
 * Normalizes Salesforce record JSON into one form so that two versions of a record can be compared
 * as maps. standardizeEntityContent does the following: merges the lowercase casenumber and
 * uppercase ID keys into CaseNumber and Id; drops URL keys; builds attributes.type from a concept
 * key when attributes is absent; flattens nested objects to their id; and removes null fields.
 * equals runs it on both sides before converting them with JsonUtils.jsonObjectToMap.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EntityUtils {

	private static Logger logger = Logger.getLogger(EntityUtils.class);

	public static String standardizeEntityContent(String entityContent) {
		JSONObject json = null;
		try {
			// Blank input becomes an empty object, so the method returns "{}" rather than failing.
			json = org.apache.commons.lang3.StringUtils.isBlank(entityContent) ? new JSONObject() : new JSONObject(entityContent);
			if (json.has("casenumber")) {
				// An existing CaseNumber wins over casenumber, and the lowercase key is removed
				// either way; ID and Id follow the same rule below.
				if (!json.has("CaseNumber")) {
					json.put("CaseNumber", json.get("casenumber"));
				}
				json.remove("casenumber");
			}
			if (json.has("ID")) {
				if (!json.has("Id")) {
					json.put("Id", json.get("ID"));
				}
				json.remove("ID");
			}
			// When attributes is present, concept is not used to build it, but concept is still
			// removed further down.
			if (json.has("attributes")) {
				JSONObject attributes = json.getJSONObject("attributes");
				if (attributes.has("url")) {
					attributes.remove("url");
				}
			} else if (json.has("concept")) {
				String concept = json.getString("concept");
				if (!org.apache.commons.lang3.StringUtils.isBlank(concept)) {
					JSONObject attributes = new JSONObject();
					attributes.put("type", concept);
					json.put("attributes", attributes);
				}
			}
			if (json.has("_URL_")) {
				json.remove("_URL_");
			}
			if (json.has("concept")) {
				json.remove("concept");
			}
			Iterator<String> keys = json.keys();
			// Null fields are only collected here and are removed after the loop, so no key is
			// removed from the object while its key iterator is in use.
			Set<String> fieldswithNullValue = new HashSet<String>();
			while(keys.hasNext()){
				String key = keys.next();
				if (json.isNull(key)) {
					fieldswithNullValue.add(key);
					continue;
				}
				// A nested object is replaced by its Id or ID value, so
				// {"Account":{"Id":"001x","Name":"A"}} becomes {"Account":"001x"}; a nested object
				// with neither key stays whole.
				JSONObject value = json.optJSONObject(key);
				if (value != null) {
					if (value.has("Id")) {
						json.put(key, value.get("Id"));
					} else if (value.has("ID")) {
						json.put(key, value.get("ID"));
					}
				}
			}
			removeFieldswithNullValue(json, fieldswithNullValue);
			return json.toString();
		} catch (JSONException exception) {
			// Invalid JSON is logged and returned unchanged, so callers get their input back
			// instead of an exception.
			logger.warn("Failed to standardize JSON=" + entityContent, exception);
			return entityContent;
		}
	}

	/**
	 * Both sides are normalized first, and the map comparison then ignores key order. Throws
	 * IOException when a normalized side cannot be read by Jackson as an object, such as invalid
	 * JSON returned unchanged.
	 */
	public static boolean equals(String left, String right) throws IOException {
		//Unify the JSON format for both strings and compare if they are equals
		String standardizedLeft = standardizeEntityContent(left);
		String standardizedRight = standardizeEntityContent(right);
		if ((org.apache.commons.lang3.StringUtils.isBlank(standardizedLeft) && !org.apache.commons.lang3.StringUtils.isBlank(standardizedRight)) ||
				(!org.apache.commons.lang3.StringUtils.isBlank(standardizedLeft) && org.apache.commons.lang3.StringUtils.isBlank(standardizedRight))) {
			return true;
		}
		Map<String, Object> content1AsMap = JsonUtils.jsonObjectToMap(standardizedLeft);
		Map<String, Object> content2AsMap = JsonUtils.jsonObjectToMap(standardizedRight);
		return content1AsMap.equals(content2AsMap);
	}

	private static void removeFieldswithNullValue(JSONObject json, Set<String> keys) {
		if (!keys.isEmpty()) {
			logger.debug(keys.size()+ " fields with NULL values will be removed");
			for (String key : keys) {
				json.remove(key);
			}
		}
	}

}
