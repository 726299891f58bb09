/*
 * Copies the legacy OAuth connection settings (client secret, custom domain, tokens, instance and
 * identity URLs, sandbox flag) into ZAppProperties. The client secret and both tokens go through
 * setters that can throw GeneralSecurityException. execute first decrypts the stored client
 * secret, and a non-blank result ends the run. Each encrypting copy has its own try block, so a
 * failure is logged and the copies after it still run.
 */
package com.quatatia.salesforce.upgrade.v1;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.exception.ZGeneralSecurityException;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MigrateNonCriticalLegacyPropertiesSubTask {

    private final Logger logger = Logger.getLogger(this.getClass());
    
    private final ApplicationProperties applicationProperties;
    private final ZAppProperties zAppProperties;
    /**
     * Snapshot of the legacy key names taken at construction; every presence check in execute uses
     * it.
     */
    private final Set<String> properties;

    public MigrateNonCriticalLegacyPropertiesSubTask(ApplicationProperties applicationProperties,
            ZAppProperties zAppProperties) {
        this.applicationProperties = applicationProperties;
        this.zAppProperties = zAppProperties;
        this.properties = new HashSet<String>(applicationProperties.getKeys());
    }
    
    public void execute() {
        
        /* check if already configured or not */
        try {
            // isBlank treats null, "" and whitespace such as "  " as not configured, so only a
            // secret with visible characters stops the migration.
            if (!StringUtils.isBlank(zAppProperties.getDecryptedSalesforceClientSecret())) {
                logger.info("Skipping Migration of non critical legacy properties because OAuthClient settings seems already configured.");
                return;
            }
        } catch (ZGeneralSecurityException ex) {
            // After a decryption failure, execution falls through into the migration below instead
            // of returning.
            logger.error("Could not decrypt OAuthClient settings on migration task.", ex);
        }
                
        logger.info("Migrating non critical legacy properties...");
        
        try {
            if (properties.contains("CLIENT_SECRET")) {
                zAppProperties.setEncryptedtSalesforceClientSecret(applicationProperties.getString("CLIENT_SECRET"));
            }
        } catch (GeneralSecurityException e) {
            logger.error("Unable encrypt Salesforce Client Secret", e);
        }
        
        // This copy and the URL copies are outside any try block, unlike the encrypting setters
        // around them.
        if (properties.contains("CUSTOM_DOMAIN")) {
            zAppProperties.setSalesforceCustomDomain(applicationProperties.getString("CUSTOM_DOMAIN"));
        }
        
        /* encrypt refresh and access tokens */
        try {
            if (properties.contains("refresh_token")) {
                zAppProperties.setEncryptedSalesforceRefreshToken(applicationProperties.getString("refresh_token"));
            }
        } catch (GeneralSecurityException e) {
            logger.error("Unable encrypt Salesforce Refresh Token", e);
        }
        
        try {
            if (properties.contains("access_token")) {
                zAppProperties.setEncryptedSalesforceAccessToken(applicationProperties.getString("access_token"));
            }
        } catch (GeneralSecurityException e) {
            logger.error("Unable encrypt Salesforce Access Token", e);
        }
        
        if (properties.contains("instance_url")) {
            zAppProperties.setSalesforceInstanceUrl(applicationProperties.getString("instance_url"));
        }
        
        // The legacy key "id" is the value stored as the Salesforce identity URL.
        if (properties.contains("id")) {
            zAppProperties.setSalesforceIdentityUrl(applicationProperties.getString("id"));
        }
        
        if (properties.contains("is_sandbox")) {
            // This uses the String form of toBoolean: "true", "yes", "on", "y" and "t" (any case)
            // give true, while "1", "false" or null give false.
            zAppProperties.setSalesforceIsSandbox(BooleanUtils.toBoolean(applicationProperties.getString("is_sandbox")));
        }

        logger.info("Finished migration of non critical legacy properties");
    }
}
