/*
 * Runs as a SAL plugin upgrade task that migrates stored settings in two phases and then removes
 * the old values. The constructor builds four subtasks over the same injected
 * ApplicationProperties. doUpgrade first runs the critical migration and its cleanup, then
 * generates a new keyset and runs the non-critical migration and its cleanup. Each cleanup sits in
 * a finally block, so the old keys are nulled even when the matching migration fails, and that
 * failure is only logged.
 */
package com.quatatia.salesforce.upgrade.v1;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.CryptoManager;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public class CryptoMigrationTaskImpl implements PluginUpgradeTask {

    private final Logger logger = Logger.getLogger(this.getClass());
    private final MigrateNonCriticalLegacyPropertiesSubTask migrateNonCriticalLegacyPropertiesSubTask;
    private final MigrateCriticalLegacyPropertiesSubTask migrateCriticalLegacyPropertiesSubTask;
    private final CleanCriticalLegacyPropertiesSubTask cleanCriticalLegacyPropertiesSubTask;
    private final CleanNonCriticalLegacyPropertiesSubTask cleanNonCriticalLegacyPropertiesSubTask;
    private final CryptoManager cryptoManager;

    public CryptoMigrationTaskImpl(
            ApplicationProperties applicationProperties,
            CryptoManager cryptoManager,
            ZAppProperties zAppProperties,
            ZCApplicationPropertyService zcApplicationPropertyService) {

        this.cryptoManager = cryptoManager;
        this.migrateNonCriticalLegacyPropertiesSubTask = new MigrateNonCriticalLegacyPropertiesSubTask(applicationProperties, zAppProperties);
        this.migrateCriticalLegacyPropertiesSubTask = new MigrateCriticalLegacyPropertiesSubTask(applicationProperties, zAppProperties, zcApplicationPropertyService);
        this.cleanCriticalLegacyPropertiesSubTask = new CleanCriticalLegacyPropertiesSubTask(applicationProperties);
        this.cleanNonCriticalLegacyPropertiesSubTask = new CleanNonCriticalLegacyPropertiesSubTask(applicationProperties);
    }

    @Override
    public int getBuildNumber() {
        // SAL compares this number against the stored data build number for the plugin key and
        // runs the task only when this value is higher.
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Encrypt Credentials and Application Properties Migration";
    }

    @Override
    public Collection<Message> doUpgrade() {
        try {
            this.migrateCriticalLegacyPropertiesSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate critical legacy properties", exception);
        } finally {
            this.cleanCriticalLegacyPropertiesSubTask.execute();
        }
        // If generateNewKeyset throws, the non-critical migration is skipped, but the finally
        // block still nulls those keys.
        try {
            this.cryptoManager.generateNewKeyset();
            this.migrateNonCriticalLegacyPropertiesSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate non critical legacy properties", exception);
        } finally {
            this.cleanNonCriticalLegacyPropertiesSubTask.execute();
        }

        // When doUpgrade returns normally, this list is empty even if a migration step failed and
        // was only logged.
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        // Must equal the plugin's key so that SAL ties this task to the plugin.
        return "com.quatatia.salesforce.ZSalesforceJIRA";
    }
}
