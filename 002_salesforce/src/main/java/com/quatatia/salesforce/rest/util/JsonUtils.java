/*
 * Converts between Jira's JSON types and Java collections, using one shared Jackson ObjectMapper
 * for the Jackson-based conversions. Two helpers sit alongside: a call wrapper that falls back to
 * a default on any exception, and a truncator for long string fields. When given null or empty
 * input, the conversion methods return a new empty result instead of null.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class JsonUtils {

	/**
	 * One mapper is reused by every Jackson conversion here and is not reconfigured after
	 * creation.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	public static Set<String> jsonArrayToSet(JSONArray jsonNode) {
		if (jsonNode != null) {
			Set set = objectMapper.convertValue(jsonNode, HashSet.class);
			if (set != null) {
				return set;
			}
		}
		return new HashSet<>();
	}

	public static JSONArray setToJsonArray(Set<String> set) {
		if (set != null && !set.isEmpty()) {
			JSONArray jsonArray = new JSONArray(set);
			if (jsonArray != null) {
				return jsonArray;
			}
		}
		return new JSONArray();
	}

	public static JSONObject mapToJsonObject(Map<String, Object> map) {
		if (map != null && !map.isEmpty()) {
			JSONObject jsonNode = new JSONObject(map);
			if (jsonNode != null) {
				return jsonNode;
			}
		}
		return new JSONObject();
	}

	/**
	 * Round-trips through the JSON text so that Jackson builds the map, with nested objects as
	 * maps and arrays as lists.
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject jsonNode) throws IOException {
		return jsonObjectToMap(jsonNode.toString());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> jsonObjectToMap(String jsonAsString) throws IOException {
		if (jsonAsString != null) {
			Map<String, Object> map = objectMapper.readValue(jsonAsString, HashMap.class);
			if (map != null) {
				return map;
			}
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Runs call and returns its result; when it throws, the stack trace is printed and defaultVal
	 * is returned. A null result from call is returned as is.
	 */
	public static <T> T safeGet(Callable<T> call, T defaultVal) {
		try {
			return call.call();
		} catch (Exception exe) {
			exe.printStackTrace();
		}
		return defaultVal;
	}

	/**
	 * Fields that are missing, or that hold objects or arrays, are left alone. Other values are
	 * turned into strings and cut so the result is exactly maxStringLength characters including
	 * truncText. For example, max 10 and "..." turn abcdefghijkl into abcdefg... The object is
	 * changed in place and then returned.
	 */
	public static JSONObject truncateLongStrings(JSONObject jsonObject, Set<String> fieldsToTruncate, int maxStringLength, String truncText) throws JSONException {
		if (fieldsToTruncate == null || fieldsToTruncate.isEmpty()) {
			return jsonObject;
		}

		for (String field : fieldsToTruncate) {
			Object value = jsonObject.opt(field);

			if (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				String stringValue = value.toString();

				if (stringValue.length() > maxStringLength) {
					stringValue = stringValue.substring(0, maxStringLength - truncText.length()) + truncText;
					jsonObject.put(field, stringValue);
				}
			}
		}

		return jsonObject;
	}
}
