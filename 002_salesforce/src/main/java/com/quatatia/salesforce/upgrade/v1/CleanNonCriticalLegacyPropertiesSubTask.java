/*
 * Sets a second fixed list of application property keys to null. It covers connection tokens and
 * endpoints, the client secret and custom domain, and progress, counter and lock-style bookkeeping
 * values from the notifier, sync, import and export features. CryptoMigrationTaskImpl calls
 * execute() in a finally block after generating a new keyset and running the non-critical
 * migration, so these writes happen even when either of those threw.
 */
package com.quatatia.salesforce.upgrade.v1;

import com.atlassian.jira.config.properties.ApplicationProperties;

import org.apache.log4j.Logger;

/**
 * Has the same shape as the critical cleanup class; only the key list and the log messages differ.
 */
public class CleanNonCriticalLegacyPropertiesSubTask {

    private final Logger logger = Logger.getLogger(this.getClass());
    private final ApplicationProperties applicationProperties;
    public CleanNonCriticalLegacyPropertiesSubTask(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * There is no error handling here, so an exception from one write skips the remaining keys and
     * propagates out of doUpgrade.
     */
    public void execute() {
        logger.info("Cleaning legacy properties...");
        // Credential and connection keys come first; CLIENT_ID is not here because the critical
        // cleanup nulls it earlier in doUpgrade.
        this.applicationProperties.setString("CLIENT_SECRET", null);
        this.applicationProperties.setString("CUSTOM_DOMAIN", null);
        this.applicationProperties.setString("refresh_token", null);
        this.applicationProperties.setString("access_token", null);
        this.applicationProperties.setString("instance_url", null);
        this.applicationProperties.setString("id", null);
        this.applicationProperties.setString("is_sandbox", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.EXISTS_NOTIFIER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.NUM_RETRIES", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.NotifierService.LASTNOTIFICATION_TIME", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.service.SalesforceJiraMailService.NOT_SEND_NOTIFICATION_EMAIL_UNTIL", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webwork.SalesforceDataManagement.LATEST_PROCESS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webwork.SalesforceDataSyncAction.LATEST_PROCESS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.sync.ZDataSynchronization.LATEST_PROCESS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.sync.ZDataSynchronization.CURRENT_NUMBER", null);
        // The leading "class " is part of these three key strings; dropping it would null a
        // different key and leave the stored values in place.
        this.applicationProperties.setString("class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.LATEST_PROCESS", null);
        this.applicationProperties.setString("class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.PROCESS_IN_PROGRESS", null);
        this.applicationProperties.setString("class com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement.JIRA_NODE_ID_EXECUTOR", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.webwork.SalesforceDataImport.IMPORT_REPORT_PATHNAME", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.backup.ZExporterStax.TOTAL_NUMBER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.backup.ZExporterStax.CURRENT_NUMBER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.service.ZSharedProcessService.RUNNING_PROCESS", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.backup.ZImporterImpl.CURRENT_NUMBER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.backup.ZImporterImpl.TOTAL_NUMBER", null);
        this.applicationProperties.setString("com.quatatia.salesforce.jira.backup.ZImporterImpl.CORRECT_NUMBER", null);
        logger.info("Finished cleanup of legacy properties");
    }
}
