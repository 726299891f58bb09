/*
 * Defines string constants that serve as keys for stored settings. The groups cover connection and
 * credential values, feature switches, performance, notification and UI options, event keys, and
 * progress and state markers that the inline comments call internal. The class has no methods or
 * mutable state, so each constant is just its literal value. Keys in the same group do not share
 * one naming scheme, so code that looks up a setting must use the exact constant rather than
 * rebuild the string.
 */
package com.quatatia.salesforce.properties;

/**
 * Holds property key names only; each constant's string value is the key itself. The values mix
 * bare names, QUATATIA_-prefixed names and class-path prefixes, so a key cannot be derived from its
 * constant name. Once settings exist under a value, that value must stay exactly as written.
 */
public class LegacyAppPropertiesNames {
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String CLIENT_SECRET = "CLIENT_SECRET";
	public static final String CUSTOM_DOMAIN = "CUSTOM_DOMAIN";
	/**
	 * The key is the short lowercase "id", not the constant name. Renaming the constant is
	 * harmless, but changing the string points lookups at a different key.
	 */
	public static final String IDENTITY_URL = "id";
	/**
	 * This key and the next three are lowercase with underscores, unlike the upper-case keys
	 * around them. String matching is case-sensitive, so "REFRESH_TOKEN" would be a different key.
	 */
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String INSTANCE_URL = "instance_url";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String IS_SANDBOX = "is_sandbox";
	/**
	 * This key and the next carry the QUATATIA_ prefix that their constant names leave out.
	 */
	public static final String CLOSE_SF_CASE_CHECK = "QUATATIA_CLOSE_SF_CASE_CHECK";
	public static final String CLOSE_SF_CASE_LABEL = "QUATATIA_CLOSE_SF_CASE_LABEL";
	
	// Performance Properties
	public static final String REPORTS_REFRESH_TIME = "QUATATIA_REPORTS_REFRESH_TIME";
	/**
	 * The key is a package-qualified class path plus a field name. Moving or renaming that class
	 * leaves the key as written, and it must stay that way for existing settings to be found.
	 */
	public static final String REQUEST_TIMEOUT = "com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT";

    public static final String REINDEX_ISSUES_ON_LINK_UNLINK = "QUATATIA_REINDEX_ISSUES_ON_LINK_UNLINK";
    /**
     * This key has a ZC_ prefix and no class path. It is separate from
     * SALESFORCE_NOTIFICATION_INTERVAL_DELAY below, whose key is the NotifierService class path,
     * so the two settings never share a value.
     */
    public static final String ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY = "ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY";
    /**
     * This key uses the same class-path prefix as REQUEST_TIMEOUT, while the keys just above it
     * use bare names.
     */
    public static final String USE_JIRA_PROXY_SETTINGS = "com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS";

	//Notification settings
	public static final String SALESFORCE_NOTIFICATION_INTERVAL_DELAY = "com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY"; 
	/**
	 * Each notification key in this group starts with the NotifierService class path, followed by
	 * a suffix that sometimes differs from the constant name. Here the constant adds a SALESFORCE_
	 * prefix that the key lacks.
	 */
	public static final String SALESFORCE_NOTIFICATION_INTERVAL = "com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL"; 
	public static final String SALESFORCE_NOTIFICATION_LIMIT = "com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT";
	public static final String DISCARD_NOTIFICATION_EVENTS = "com.quatatia.salesforce.service.NotifierService.DISCARD_NOTIFICATION_EVENTS";
	public static final String SALESFORCE_NOTIFICATION_MAX_RETRIES = "com.quatatia.salesforce.service.NotifierService.NOTIFICATION_MAX_RETRIES";
	public static final String EXPIRE_NOTIFIER_LOCK_AFTER = "com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER";
	/**
	 * These three email keys use the SalesforceJiraMailService class path rather than the
	 * NotifierService path used above.
	 */
	public static final String SALESFORCE_NOTIFICATION_EMAIL_FORMAT = "com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT";
	public static final String SALESFORCE_NOTIFICATION_EMAIL_INTERVAL = "com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL";
	public static final String SALESFORCE_NOTIFICATION_EMAIL_TO = "com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO";
	
	//UI Settings
	public static final String DISPLAY_SALESFORCE_COMMENTS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB";
	/**
	 * Each UI tab switch in this group shares the SFObjectPropertiesDetails class-path prefix, and
	 * its suffix matches the constant name.
	 */
	public static final String DISPLAY_SALESFORCE_ATTACHMENTS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB";
	public static final String DISPLAY_SALESFORCE_FEEDS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB";
	public static final String DISPLAY_SALESFORCE_EMAILS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB";

	/**
	 * The shared SFObjectPropertiesDetails prefix continues. Only the suffix separates this key
	 * from the tab-display keys above.
	 */
	public static final String ALLOW_DISPLAY_CASE_TABS = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS";

	public static final String DISPLAY_SALESFORCE_COMMENTS_BY_STATUS = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS";
	/**
	 * The feeds-tab and emails-tab variants of a setting differ only in the final word of the key,
	 * so each tab keeps its own independent value.
	 */
	public static final String ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB";
	public static final String ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_FEEDS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_FEEDS_TAB";
	public static final String ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS";
	public static final String ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB";
	public static final String ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB = "com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB";
	
	/**
	 * This is a bare key with no prefix, so it can collide only with another bare key of identical
	 * text.
	 */
	public static final String STORE_ISSUE_PROPERTIES = "STORE_ISSUE_PROPERTIES";
	
	//Events
	public static final String DISPATCH_QUATATIA_EVENTS = "DISPATCH_QUATATIA_EVENTS";
	/**
	 * The key text and the constant name are identical here and in the next two lines, which
	 * include the QUATATIA_ prefix.
	 */
	public static final String QUATATIA_SF_ENTITY_LINKED = "QUATATIA_SF_ENTITY_LINKED";
	public static final String QUATATIA_SF_ENTITY_UNLINKED = "QUATATIA_SF_ENTITY_UNLINKED";
	public static final String QUATATIA_SF_ENTITY_UPDATED = "QUATATIA_SF_ENTITY_UPDATED";
	
	/**
	 * The key carries a QUATATIA_ prefix that the constant name lacks.
	 */
	public static final String ZISSUE_FIELDS_MAPPING = "QUATATIA_ZISSUE_FIELDS_MAPPING";
	
	/**
	 * The key path points into a service.observer package, unlike the other class-path keys.
	 */
	public static final String UPLOAD_AS_SALESFORCE_FILE = "com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE";
	
	//Custom Field - SF Object fields CFTs Mapping
	public static final String ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING = "ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING";
	
	//Internal properties:
	
	//NotifierService used properties:
	public static final String EXISTS_NOTIFIER = "com.quatatia.salesforce.service.NotifierService.EXISTS_NOTIFIER";
	/**
	 * This key and the next share the NotifierService prefix used by the notification settings
	 * above. They differ from those keys only by suffix, so a typo in a suffix would read or
	 * overwrite a neighbouring setting.
	 */
	public static final String NUM_RETRIES = "com.quatatia.salesforce.service.NotifierService.NUM_RETRIES";
	public static final String LASTNOTIFICATION_TIME = "com.quatatia.salesforce.service.NotifierService.LASTNOTIFICATION_TIME";
	
	//SalesforceJiraMailService
	public static final String NOT_SEND_NOTIFICATION_EMAIL_UNTIL = "com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOT_SEND_NOTIFICATION_EMAIL_UNTIL";
	
	//SalesforceDataManagement
	public static final String SALESFORCE_DATA_MANAGEMENT_LATEST_PROCESS = "com.quatatia.salesforce.jira.webwork.SalesforceDataManagement.LATEST_PROCESS";
	
	//SalesforceDataSyncAction
	public static final String SALESFORCE_DATA_SYNC_ACTION_LATEST_PROCESS = "com.quatatia.salesforce.jira.webwork.SalesforceDataSyncAction.LATEST_PROCESS";
	
	//ZDataSynchronization output progress
	public static final String ZDATA_SYCHRONIZATION_LATEST_PROCESS = "com.quatatia.salesforce.jira.sync.ZDataSynchronization.LATEST_PROCESS";
	/**
	 * The constant name is spelled SYCHRONIZATION, but the key uses the class path
	 * ZDataSynchronization. Searching by the constant's spelling will not find the key text.
	 */
	public static final String ZDATA_SYCHRONIZATION_CURRENT_NUMBER = "com.quatatia.salesforce.jira.sync.ZDataSynchronization.CURRENT_NUMBER";

	//ZEntityPropertiesManagement output progress
	public static final String ZENTITY_PROPERTIES_DATA_MANAGEMENT_LATEST_PROCESS = "class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.LATEST_PROCESS";
	/**
	 * This key and the others in its group begin with "class " and a space, the same text that
	 * Class.toString() yields for a class. A key built with Class.getName() would lack that prefix
	 * and fail to match.
	 */
	public static final String PROCESS_IN_PROGRESS = "class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.PROCESS_IN_PROGRESS";
	/**
	 * The "class " prefix here is part of the stored key and must be kept.
	 */
	public static final String JIRA_NODE_ID_EXECUTOR = "class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.JIRA_NODE_ID_EXECUTOR";

	// Import Report File
	public static final String IMPORT_REPORT_PATHNAME = "com.quatatia.salesforce.jira.webwork.SalesforceDataImport.IMPORT_REPORT_PATHNAME";

	//ZExporterStax progress:
	public static final String TOTAL_NUMBER = "com.quatatia.salesforce.jira.backup.ZExporterStax.TOTAL_NUMBER";
	/**
	 * The exporter's TOTAL_NUMBER constant has no class prefix in its name, but its key carries
	 * the ZExporterStax path. That path keeps it apart from ZIMPORTER_TOTAL_NUMBER.
	 */
	public static final String ZEXPORTER_STAX_CURRENT_NUMBER = "com.quatatia.salesforce.jira.backup.ZExporterStax.CURRENT_NUMBER";
	
	//ZSharedProcessService progress
	public static final String RUNNING_PROCESS = "com.quatatia.salesforce.service.ZSharedProcessService.RUNNING_PROCESS";
	
	//ZImporterImpl progress
	public static final String ZIMPORTER_CURRENT_NUMBER = "com.quatatia.salesforce.jira.backup.ZImporterImpl.CURRENT_NUMBER";
	/**
	 * The importer's total, current and correct counts share the ZImporterImpl path and differ
	 * only by suffix.
	 */
	public static final String ZIMPORTER_TOTAL_NUMBER = "com.quatatia.salesforce.jira.backup.ZImporterImpl.TOTAL_NUMBER";
	/**
	 * As with the other progress keys, changing this string would leave any existing value under
	 * the old key unread.
	 */
	public static final String ZIMPORTER_CORRECT_NUMBER = "com.quatatia.salesforce.jira.backup.ZImporterImpl.CORRECT_NUMBER";
}
