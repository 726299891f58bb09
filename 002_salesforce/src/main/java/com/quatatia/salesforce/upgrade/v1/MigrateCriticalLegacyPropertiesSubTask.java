/*
 * Copies a fixed set of legacy Jira application properties into ZAppProperties during an upgrade,
 * but only while the store behind zcApplicationPropertyService reports a count of zero. The
 * constructor takes a snapshot of the legacy key names. execute then checks each expected key
 * against that snapshot and, when the key is present, reads the value and passes it to the
 * matching setter. Numeric values are first validated by isLong and then parsed with createLong.
 * Flags are read with getOption and passed through toBoolean, and the remaining values are copied
 * as text. Keys added to ApplicationProperties after construction are not seen by execute.
 */
package com.quatatia.salesforce.upgrade.v1;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.HashSet;
import java.util.Set;

import static org.apache.commons.lang3.BooleanUtils.toBoolean;
import static org.apache.commons.lang3.math.NumberUtils.createLong;
import org.apache.log4j.Logger;

public class MigrateCriticalLegacyPropertiesSubTask {
    
    private final Logger logger = Logger.getLogger(this.getClass());
    
    private final ApplicationProperties applicationProperties;
    private final ZAppProperties zAppProperties;
    private final ZCApplicationPropertyService zcApplicationPropertyService;
    /**
     * Key names found in ApplicationProperties when this object was built; every presence check in
     * execute reads this set rather than the live properties.
     */
    private final Set<String> properties;

    
    public MigrateCriticalLegacyPropertiesSubTask(ApplicationProperties applicationProperties, 
            ZAppProperties zAppProperties, ZCApplicationPropertyService zcApplicationPropertyService) {
        super();
        this.applicationProperties = applicationProperties;
        this.zAppProperties = zAppProperties;
        this.zcApplicationPropertyService = zcApplicationPropertyService;
        // The keys are copied into a HashSet, so each contains check is a hash lookup and any
        // duplicate names collapse into one entry.
        this.properties = new HashSet<String>(applicationProperties.getKeys());
    }
    
    /**
     * Not all-or-nothing: an exception from any setter stops the remaining copies, and the values
     * already set stay set. A non-numeric value is skipped; the other copies go on.
     */
    public void execute() {
        
        // The guard that decides whether anything runs: a count of 1 or more returns before any
        // copy, and only a count of 0 lets the migration go ahead.
        if (zcApplicationPropertyService.count() > 0) {
            return;
        }
        
        logger.info("Migrating critical legacy properties...");
        
        // Each copy is guarded by a presence check, so an absent legacy key leaves the target
        // setting untouched instead of overwriting it with the missing value.
        if (properties.contains("CLIENT_ID")) {
            zAppProperties.setSalesforceClientId(applicationProperties.getString("CLIENT_ID"));
        }
        if (properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO")) {
            zAppProperties.setEmailNotificationTo(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO"));
        }
        // isLong reads and parses the value once to validate it, and the setter call parses it a
        // second time; both reads use the same key.
        if (properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL") && isLong("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL")) {
            // createLong follows Long.decode rules, so "0x1F" gives 31 and "010" gives 8.
            // Non-numeric text throws NumberFormatException, so isLong skips such a key. A null
            // string gives null, which is passed to the setter.
            zAppProperties.setEmailNotificationInterval(createLong(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT")) {
            zAppProperties.setEmailNotificationFormat(applicationProperties.getString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT"));
        }
        if (properties.contains("com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS")) {
            // getOption's result is passed through BooleanUtils.toBoolean, which maps a null
            // Boolean to false, so the setter always receives a primitive true or false.
            zAppProperties.setUseJiraProxySettings(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS")));
        }
        // The timeout uses the same validate-then-parse pattern, so a value such as "30s" is
        // logged and skipped rather than stopping the migration.
        if (properties.contains("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT") && isLong("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT")) {
            zAppProperties.setSfResponseRequestTimeout(createLong(applicationProperties.getString("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT")));
        }
        if (properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL")) {
            zAppProperties.setSfNotificationInterval(createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL")));
        }
        if (properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY")) {
            zAppProperties.setSfNotificationIntervalDelay(createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY")));
        }
        if (properties.contains("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT") && isLong("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT")) {
            zAppProperties.setSfNotificationLimit(createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT")));
        }
        if (properties.contains("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER") && isLong("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER")) {
            zAppProperties.setExpireNotifierLockAfter(createLong(applicationProperties.getString("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS")) {
            // The group list is copied as a raw string with no splitting or checking; whatever
            // format the legacy value had is kept.
            zAppProperties.setAllowDisplaySfObjectTabsToGroups(applicationProperties.getString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS"));
        }
        
        //tab properties
        //salesforce attachments
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB")) {
            zAppProperties.setDisplaySfAttachmentsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB")));
        }
        
        //Salesforce feed
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB")) {
            zAppProperties.setDisplaySfFeedsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB")) {
            zAppProperties.setAllowDownloadEmailAttachmentsInFeedsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS")) {
            zAppProperties.setAllowDownloadFeedAttachments(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS")));
        }
        
        //Salesforce comments
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB")) {
            zAppProperties.setDisplaySfCommentsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS")) {
            // Unlike the tab flags around it, this setting is copied as a string, not converted to
            // a boolean.
            zAppProperties.setDisplaySfCommentsByStatus(applicationProperties.getString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS"));
        }
        
      //Salesforce Email
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB")) {
            zAppProperties.setDisplaySfEmailsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB")) {
            zAppProperties.setAllowDownloadEmailAttachmentsInEmailsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB")));
        }
        if (properties.contains("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB")) {
            zAppProperties.setAllowRenderEmbeddedImagesInEmailsTab(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB")));
        }
        
        
        //general config
        if (properties.contains("STORE_ISSUE_PROPERTIES")) {
            zAppProperties.setStoreInIssueProperties(toBoolean(applicationProperties.getOption("STORE_ISSUE_PROPERTIES")));
        }
        
        if (properties.contains("DISPATCH_QUATATIA_EVENTS")) {
            // The legacy key name and the setter name differ, so searching for one of them will
            // not find the other.
            zAppProperties.setDispatchzAgileEvents(toBoolean(applicationProperties.getOption("DISPATCH_QUATATIA_EVENTS")));
        }
        
        if (properties.contains("QUATATIA_SF_ENTITY_LINKED") && isLong("QUATATIA_SF_ENTITY_LINKED")) {
            // The three event ids use the same createLong parsing as the intervals above, so a
            // malformed id is skipped.
            zAppProperties.setSfEntityLinkedEventId(createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_LINKED")));
        }
        
        if (properties.contains("QUATATIA_SF_ENTITY_UNLINKED") && isLong("QUATATIA_SF_ENTITY_UNLINKED")) {
            zAppProperties.setSfEntityUnlinkedEventId(createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_UNLINKED")));
        }
        
        if (properties.contains("QUATATIA_SF_ENTITY_UPDATED") && isLong("QUATATIA_SF_ENTITY_UPDATED")) {
            zAppProperties.setSfEntityUpdatedEventId(createLong(applicationProperties.getString("QUATATIA_SF_ENTITY_UPDATED")));
        }
        
        if (properties.contains("QUATATIA_ZISSUE_FIELDS_MAPPING")) {
            zAppProperties.setZissueFieldsMapping(applicationProperties.getString("QUATATIA_ZISSUE_FIELDS_MAPPING"));
        }
        
        if (properties.contains("com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE")) {
            zAppProperties.setUploadAsSalesforceFile(toBoolean(applicationProperties.getOption("com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE")));
        }
        
        if (properties.contains("ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING")) {
            // This key is the only one read with getText instead of getString, so its value comes
            // from the text accessor, and changing that call would change which stored value is
            // read.
            zAppProperties.setCustomFieldSfObjectFieldCFTMapping(applicationProperties.getText("ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING"));
        }
        
        // The last numeric key uses the same isLong guard, so a malformed value here is skipped
        // and the completion message below is still logged.
        if (properties.contains("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY") && isLong("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY")) {
            zAppProperties.setJiraSyncNotificationIntervalDelay(createLong(applicationProperties.getString("ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY")));
        }
        
        logger.info("Finished migration of critical legacy properties");
    }

    /**
     * Returns true when createLong accepts the value and false when it throws. For example, "30"
     * and "0x1F" give true, while "abc", an empty string and "9223372036854775808" (beyond Long
     * range) give false. A null value gives true, because createLong returns null for null without
     * throwing.
     */
    private boolean isLong(String key) {
        try {
            createLong(applicationProperties.getString(key));
            return true;
        } catch (NumberFormatException e) {
            // Only the key name is logged, not the rejected value, so the log shows which setting
            // was skipped but not why the text failed to parse.
            logger.warn("Skipping legacy property " + key + " because its value is not a number");
            return false;
        }
    }
    

}
