/*
 * Sets a fixed list of application property keys to null through Jira's ApplicationProperties. The
 * keys cover client, notification, request-timeout, web panel tab, event and field mapping
 * settings. CryptoMigrationTaskImpl calls execute() in a finally block right after the critical
 * migration step, so these writes happen whether that migration succeeded or threw. Each call
 * repeats the same writes, so running it twice gives the same end state.
 */
package com.quatatia.salesforce.upgrade.v1;

import com.atlassian.jira.config.properties.ApplicationProperties;

import org.apache.log4j.Logger;

/**
 * Constructing it writes nothing; only execute() touches the injected properties handle, which is
 * shared with the other subtasks.
 */
public class CleanCriticalLegacyPropertiesSubTask {

    private final Logger logger = Logger.getLogger(this.getClass());
    private final ApplicationProperties applicationProperties;
    public CleanCriticalLegacyPropertiesSubTask(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Writes run one at a time with no error handling. An exception from any setString call skips
     * the remaining keys and propagates out of the finally block in doUpgrade, which also skips
     * the non-critical phase after it.
     */
    public void execute() {
        logger.info("Cleaning critical legacy properties...");
        // Keys are matched as exact strings, so a misspelled key here leaves the stored value
        // untouched.
        this.applicationProperties.setString("CLIENT_ID", null);
        this.applicationProperties.setString("QUATATIA_CLOSE_SF_CASE_CHECK", null);
        this.applicationProperties.setString("QUATATIA_CLOSE_SF_CASE_LABEL", null);
        this.applicationProperties.setString("QUATATIA_REPORTS_REFRESH_TIME", null);
        // These keys use a class name plus a constant suffix as their text; here they are only
        // literal strings and need none of those classes to exist.
        this.applicationProperties.setString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_TO", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_INTERVAL", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOTIFICATION_EMAIL_FORMAT", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.RestSalesforceService.USE_JIRA_PROXY_SETTINGS", null);
        this.applicationProperties.setString("QUATATIA_REINDEX_ISSUES_ON_LINK_UNLINK", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.RestSalesforceService.REQUEST_TIMEOUT", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_INTERVAL_DELAY", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_LIMIT", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.DISCARD_NOTIFICATION_EVENTS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.NOTIFICATION_MAX_RETRIES", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.EXPIRE_NOTIFIER_LOCK_AFTER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DISPLAY_CASE_TABS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_ATTACHMENTS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_FEEDS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_FEEDS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_COMMENTS_BY_STATUS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.DISPLAY_SALESFORCE_EMAILS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webpanel.SFObjectPropertiesDetails.ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB", null);
        // These event and issue-property flags are in the critical list, so they are nulled before
        // the new keyset is generated, not after the non-critical migration.
        this.applicationProperties.setString("STORE_ISSUE_PROPERTIES", null);
        this.applicationProperties.setString("DISPATCH_QUATATIA_EVENTS", null);
        this.applicationProperties.setString("QUATATIA_SF_ENTITY_LINKED", null);
        this.applicationProperties.setString("QUATATIA_SF_ENTITY_UNLINKED", null);
        this.applicationProperties.setString("QUATATIA_SF_ENTITY_UPDATED", null);
        this.applicationProperties.setString("QUATATIA_ZISSUE_FIELDS_MAPPING", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver.UPLOAD_AS_SALESFORCE_FILE", null);
        // Unlike every other key in this list, this one goes through setText, the
        // ApplicationProperties call for text-typed values, so it writes null to the text form of
        // the key.
        this.applicationProperties.setText("ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING", null);
        // Logged only when every write above returned without throwing.
        logger.info("Finished cleanup of critical legacy properties");
    }
}
