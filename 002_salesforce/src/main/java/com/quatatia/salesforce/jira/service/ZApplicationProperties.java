/*
 * Declares typed access to named application properties: getters that take a default, setters that
 * store under a category, raw string writes, listing names by prefix and removal by name.
 */
package com.quatatia.salesforce.jira.service;

import java.util.List;

public interface ZApplicationProperties {

	boolean getBooleanValue(String propertyName, boolean defaultValue) throws Exception;

	void setBoolean(String propertyName, ZCAppPropertyCategory category, Boolean value) throws Exception;

	String getStringValue(String propertyName, String defaultValue) throws Exception;

	void setString(String propertyName, ZCAppPropertyCategory category, String value) throws Exception;

	Long getLongValue(String propertyName, Long defaultValue) throws Exception;

	void setLong(String propertyName, ZCAppPropertyCategory category, Long value) throws Exception;

	/**
	 * Takes the type and category as plain strings, unlike the typed setters, which take a
	 * ZCAppPropertyCategory.
	 */
	void setRawValue(String name, String type, String category, String value) throws Exception;

	List<String> getPropertiesNameByPrefix(String prefix);

    void removePropertyByName(String name);
}
