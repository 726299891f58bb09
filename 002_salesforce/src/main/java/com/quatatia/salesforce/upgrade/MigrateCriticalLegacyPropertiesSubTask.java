/*
 * Copies legacy plugin settings from the host's ApplicationProperties into zAppProperties, using
 * one guarded setter call per legacy key, grouped by configuration tab. The constructor takes a
 * snapshot of the existing legacy key names, and execute checks that snapshot, so only keys
 * present at construction time are considered. Before copying anything, execute asks
 * zcApplicationPropertyService for its row count and returns at once unless that count is zero or
 * below. Numeric values go through isLong before they are parsed, so a malformed number is logged
 * and skipped instead of stopping the remaining copies.
 */
package com.quatatia.salesforce.upgrade;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Migrates critical legacy configuration values from the application
 * properties into the AO properties.
 * <p>
 * If the destination AO properties are not empty:
 * <p>
 * --> Do nothing since new configuration is present.
 * <p>
 * Otherwise:
 * <p>
 * --> Every legacy property that exists is copied to its new setting.
 */
public class MigrateCriticalLegacyPropertiesSubTask {

	/**
	 * Named after the runtime class, so a subclass would log under its own name.
	 */
	private final Logger logger = Logger.getLogger(getClass());

	private final ApplicationProperties applicationProperties;
	/**
	 * Destination of every migrated value; each legacy key maps to exactly one setter on it.
	 */
	private final ZAppProperties zAppProperties;
	/**
	 * Used only for its count, which decides whether execute copies anything at all.
	 */
	private final ZCApplicationPropertyService zcApplicationPropertyService;

	/**
	 * Key names taken in the constructor; every branch in execute tests membership here before
	 * reading a value, so absent keys are never read or parsed.
	 */
	private final Set<String> properties;

	public MigrateCriticalLegacyPropertiesSubTask(ApplicationProperties applicationProperties, ZAppProperties zAppProperties,
			ZCApplicationPropertyService zcApplicationPropertyService) {
		this.applicationProperties = applicationProperties;
		this.zAppProperties = zAppProperties;
		this.zcApplicationPropertyService = zcApplicationPropertyService;
		// Copying into a new HashSet makes the 31 membership checks in execute cheap and fixes the
		// key set; keys added to the application properties after construction are not migrated by
		// this instance.
		this.properties = new HashSet<String>(applicationProperties.getKeys());
	}

	/**
	 * Runs the guarded copies in a fixed order, and each branch stands alone: a missing or skipped
	 * key leaves only that setting untouched by this run. Any exception other than the parse
	 * failures caught in isLong propagates and stops every copy after it.
	 */
	public void execute() {
		// Any stored row blocks the whole migration, not just a matching one, so partly configured
		// new settings are never filled in from legacy values here.
		if(zcApplicationPropertyService.count() > 0){
			// Do nothing since new configuration is in place
			return;
		}
		// Logged only when copying actually proceeds; the early return above logs nothing.
		logger.info("Migrating critical legacy properties...");
		/**
		 * General tab
		 */
		if(properties.contains("CLIENT_ID")){
			// String settings are passed through exactly as read, with no trimming or validation.
			zAppProperties.setSalesforceClientId(applicationProperties.getString("CLIENT_ID"));
		}
		if(properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO")){
			zAppProperties.setEmailNotificationTo(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO"));
		}
		// Presence is tested before isLong, so the && short-circuit keeps an absent key from being
		// read and from producing a skip warning.
		if(properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL") && isLong("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL")){
			// NumberUtils.createLong returns null for a null string and throws
			// NumberFormatException for non-numeric text. isLong skips such a value, so its
			// setting keeps its default and the migration goes on. It decodes like
			// Long.decode, so "0x10" becomes 16 and "010" becomes 8.
			zAppProperties.setEmailNotificationInterval(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL")));
		}
		if(properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT")){
			zAppProperties.setEmailNotificationFormat(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT"));
		}
		if(properties.contains("com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS")){
			// getOption yields a primitive boolean; Boolean.valueOf boxes it and
			// BooleanUtils.toBoolean unboxes it again, so the setter receives the stored option
			// unchanged: an option stored as on becomes true.
			zAppProperties.setUseJiraProxySettings(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS"))));
		}
		// Unlike its neighbours, this key has no class-name prefix; the lookup string must match
		// the legacy key exactly, including case.
		if(properties.contains("QUATATIA_REINDEX_ISSUES_ON_LINK_UNLINK")){
			zAppProperties.setReindexIssuesOnLinkUnlink(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("QUATATIA_REINDEX_ISSUES_ON_LINK_UNLINK"))));
		}
		if(properties.contains("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT") && isLong("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT")){
			// As with every numeric setting, the value is read and parsed twice: once in isLong to
			// validate it and once here for the setter. Both reads use the same key, so they agree
			// as long as the property does not change in between.
			zAppProperties.setSfResponseRequestTimeout(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT")));
		}
		if(properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL")){
			zAppProperties.setSfNotificationInterval(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL")));
		}
		if(properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY")){
			zAppProperties.setSfNotificationIntervalDelay(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY")));
		}
		if(properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT")){
			zAppProperties.setSfNotificationLimit(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT")));
		}
		if(properties.contains("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER") && isLong("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER")){
			zAppProperties.setExpireNotifierLockAfter(NumberUtils.createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER")));
		}
		/**
		 * UI tab
		 */
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS")){
			// Copied as raw text; nothing here splits or interprets it, so the legacy value's
			// format carries over unchanged.
			zAppProperties.setAllowDisplaySfObjectTabsToGroups(applicationProperties.getString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS"));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB")){
			zAppProperties.setDisplaySfAttachmentsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB")){
			zAppProperties.setDisplaySfFeedsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB")){
			zAppProperties.setAllowDownloadEmailAttachmentsInFeedsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_FEEDS_TAB")){
			zAppProperties.setAllowRenderEmbeddedImagesInFeedsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_FEEDS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS")){
			zAppProperties.setAllowDownloadFeedAttachments(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB")){
			zAppProperties.setDisplaySfCommentsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS")){
			zAppProperties.setDisplaySfCommentsByStatus(applicationProperties.getString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS"));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB")){
			zAppProperties.setDisplaySfEmailsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB")){
			zAppProperties.setAllowDownloadEmailAttachmentsInEmailsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB"))));
		}
		if(properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB")){
			zAppProperties.setAllowRenderEmbeddedImagesInEmailsTab(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB"))));
		}
		/**
		 * Events tab
		 */
		if(properties.contains("STORE_ISSUE_PROPERTIES")){
			// Event-tab flags use the same box-and-unbox conversion as the general tab, so each
			// copies its stored option as is.
			zAppProperties.setStoreInIssueProperties(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("STORE_ISSUE_PROPERTIES"))));
		}
		if(properties.contains("DISPATCH_QUATATIA_EVENTS")){
			zAppProperties.setDispatchzAgileEvents(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("DISPATCH_QUATATIA_EVENTS"))));
		}
		if(properties.contains("QUATATIA_SF_ENTITY_LINKED") && isLong("QUATATIA_SF_ENTITY_LINKED")){
			// Event ids go through the same createLong parsing, so a non-numeric id is skipped
			// and the rest of the migration goes on.
			zAppProperties.setSfEntityLinkedEventId(NumberUtils.createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_LINKED")));
		}
		if(properties.contains("QUATATIA_SF_ENTITY_UNLINKED") && isLong("QUATATIA_SF_ENTITY_UNLINKED")){
			zAppProperties.setSfEntityUnlinkedEventId(NumberUtils.createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_UNLINKED")));
		}
		if(properties.contains("QUATATIA_SF_ENTITY_UPDATED") && isLong("QUATATIA_SF_ENTITY_UPDATED")){
			zAppProperties.setSfEntityUpdatedEventId(NumberUtils.createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_UPDATED")));
		}
		/**
		 * Salesforce attachment tab
		 */
		if(properties.contains("QUATATIA_ZISSUE_FIELDS_MAPPING")){
			// The mapping text is moved verbatim; its structure is not checked during migration.
			zAppProperties.setZissueFieldsMapping(applicationProperties.getString("QUATATIA_ZISSUE_FIELDS_MAPPING"));
		}
		if(properties.contains("com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE")){
			zAppProperties.setUploadAsSalesforceFile(BooleanUtils.toBoolean(Boolean.valueOf(applicationProperties.getOption("com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE"))));
		}
		/*
		 * Mapping tab
		 */
		if(properties.contains("ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING")){
			// Read through getText, unlike the other string settings, which use getString; the two
			// accessors read differently typed stored values, so this key must be stored as text
			// to be found.
			zAppProperties.setCustomFieldSfObjectFieldCFTMapping(applicationProperties.getText("ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING"));
		}
		/**
		 * Synchronize JIRA tab
		 */
		if(properties.contains("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY") && isLong("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY")){
			zAppProperties.setJiraSyncNotificationIntervalDelay(NumberUtils.createLong(applicationProperties.getString("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY")));
		}
		// Reached only if no read or setter threw along the way; skipped numeric keys do not
		// prevent it.
		logger.info("Finished migration of critical legacy properties");
	}

	/**
	 * Validates by attempting the same NumberUtils.createLong conversion the caller repeats, so
	 * the check and the later use cannot disagree on format. For example, "30000" returns true,
	 * while "30s" throws, is logged with its key, and returns false. Only NumberFormatException is
	 * caught; any other exception from the read propagates to execute.
	 */
	private boolean isLong(String key) {
		try {
			NumberUtils.createLong(applicationProperties.getString(key));
			return true;
		} catch (NumberFormatException e) {
			// The warning names the key but not the value that failed to parse.
			logger.warn("Skipping legacy property " + key + " because its value is not a number");
			return false;
		}
	}

}
