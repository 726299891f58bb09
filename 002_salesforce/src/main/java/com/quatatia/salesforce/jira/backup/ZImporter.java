/*
 * Declares what an importer must offer to read back the bundle and configuration files, and holds
 * the tag and parameter names that ZExporterStax writes and an importer reads. The element
 * constants fix the XML layout shared by both sides. The methods cover importing each of the two
 * files and reading import progress: entities imported, total to import and correctly imported.
 */
package com.quatatia.salesforce.jira.backup;

import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public interface ZImporter {

	public static final String SALESFORCE_CONCEPT_TAG = "salesforce-concept";
	public static final String ISSUE_PROPERTY_TAG = "issue-property_data";
	public static final String ROOT_CONFIGURATION_TAG = "configuration";
	public static final String CHATTER_EVENT_CONFIG_TAG = "chatter-event-config";
	public static final String ROW_TAG = "row";
	/**
	 * Root of the bundle file; the configuration file uses ROOT_CONFIGURATION_TAG instead.
	 */
	public static final String ROOT_TAG = "backup";
	public static final String MODEL_VERSION_TAG = "model-version";
	public static final String IMPORT_TOTAL_DATA = "totalData";
	public static final String IMPORT_CORRECT_DATA = "correctData";
	/**
	 * Element of the bundle that holds the entity total, which ZExporterStax computes from concept
	 * and property counts.
	 */
	public static final String TOTAL_DATA_TAG = "total-data";
	public static final String SF_GENERAL_CONFIGURATION_TAG = "general-configuration";
	public static final String LOGIN_SUCCESS_PARAM = "login_param";
	public static final String LOGIN_STARTED_PARAM = "login_started_param";
	public static final String IMPORT_ENTITIES_PARAM = "import_entities_param";
	public static final String IMPORT_CONFIG_PARAM = "import_config_param";
	public static final String CASE_TABS_CONFIGURATION_TAG = "case-tabs-configuration";
	public static final String ZCUSTOM_FIELDS_CONFIGURATION_TAG = "zcustom-fields-configuration";
	public static final String SALESFORCE_SETTINGS_TAG = "salesforce-settings";
	public static final String APPLICATION_PROPERTY_TAG = "application-property";
	public static final String CATEGORY_TAG = "category";
	public static final String ZAPP_PROPERTY_CONFIG_TAG = "zapp-properties-config";
	public static final String SF_CONNECTION_SET_TAG = "sf-connections";
	public static final String SF_ECA_CONNECTION_SET_TAG = "sf-eca-connections";
	public static final String SF_CONNECTION_ITEM_TAG = "sf-connection-item";
	public static final String SF_ECA_CONNECTION_ITEM_TAG = "sf-eca-connection-item";
	public static final String SF_SETTINGS_TAG = "sf-settings";
	public static final String SF_SETTING_ITEM_TAG = "sf-setting-item";
	public static final String ISSUE_TAG = "issue";
	public static final String ENTITY_PROP_TAG = "entity-property";

	/**
	 * Reads a bundle file on behalf of the given user and returns a map of named counts.
	 */
	public Map<String, Integer> importBundle(File xmlInFile, ApplicationUser user) throws FileNotFoundException, XMLStreamException, Exception;

	public void importConfiguration(File xmlInFile) throws FileNotFoundException, XMLStreamException, Exception;

	/**
	 * Progress reading during an import, counterpart to the exporter's progress getters.
	 */
	public int getNumberOfEntitiesImported();
	
	public int getTotalNumberOfEntitiesToImport();
 
	public int getNumberOfCorrectEntitiesImported();

}
