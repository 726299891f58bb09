/*
 * Runs the Multi Salesforce upgrade as a SAL plugin upgrade task with build number 2, for the
 * plugin key returned by getPluginKey. The constructor receives the shared services and builds
 * five subtasks from them, so every subtask works against the same service instances. doUpgrade
 * runs them in a fixed order: connection, settings, concepts, notifier info, then the
 * AO-to-entity-property migration. The connection step comes first because it stores the
 * connection marked as default org. The settings, concepts and notifier steps look up the default
 * org context and skip their work without it.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationSchedulerService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSecurityService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Migration task for the Multi-Salesforce Support feature.
 */
public class MultiSalesforceMigrationTaskImpl implements PluginUpgradeTask {

    private final Logger logger = Logger.getLogger(this.getClass());
    private final MigrateAoPropertiesToEntityPropertiesSubTask migrationFromAOPropertiesToEntityPropertiesSubTask;
    private final MigrateSalesforceConnectionPropertiesSubTask migrateSalesforceConnectionPropertiesSubTask;
    private final MigrateSalesforceConceptsSubTask migrateSalesforceConceptsSubTask;
    private final MigrateSalesforceSettingsSubTask migrateSalesforceSettingsSubTask;
    private final MigrateNotifierInfoPropertySubTask migrateNotifierInfoPropertySubTask;

    /**
     * Dependencies are split among the subtasks. zSfContextService goes to four of them,
     * zAppProperties to three, and zcSalesforceConnectionService to the connection and concepts
     * steps.
     */
    public MultiSalesforceMigrationTaskImpl(ZAppProperties zAppProperties,
                                            ZSalesforceDataMigrationSchedulerService salesforceDataMigrationSchedulerService,
                                            ZCSalesforceConnectionService zcSalesforceConnectionService,
                                            ZSecurityService zSecurityService,
                                            ZSfContextService zSfContextService,
                                            ApplicationProperties applicationProperties,
                                            ZCSalesforceSettingsService zcSalesforceSettingsService,
                                            SalesforceConceptService salesforceConceptService) {

        migrationFromAOPropertiesToEntityPropertiesSubTask = new MigrateAoPropertiesToEntityPropertiesSubTask(zSfContextService,
                salesforceDataMigrationSchedulerService);
        migrateSalesforceConnectionPropertiesSubTask = new MigrateSalesforceConnectionPropertiesSubTask(zAppProperties,
                applicationProperties,
                zcSalesforceConnectionService,
                zSecurityService);
        migrateSalesforceConceptsSubTask = new MigrateSalesforceConceptsSubTask(zcSalesforceConnectionService,
                salesforceConceptService,
                zSfContextService);
        migrateSalesforceSettingsSubTask = new MigrateSalesforceSettingsSubTask(zSfContextService,
                zcSalesforceSettingsService,
                zAppProperties,
                applicationProperties);
        migrateNotifierInfoPropertySubTask = new MigrateNotifierInfoPropertySubTask(zSfContextService,
                zAppProperties);
    }

    @Override
    public int getBuildNumber() {
        // SAL runs this task only when the plugin's stored build number is below 2, so it is not
        // run again once it has completed.
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "Multi Salesforce Support Migration";
    }

    /**
     * Each subtask has its own try. A failure of the connection step is rethrown, so later steps
     * do not run and the upgrade is not reported as done. Other failures are logged and the rest
     * still run, and the empty message list reports the upgrade as done.
     */
    @Override
    public Collection<Message> doUpgrade() {

        //Copy the Salesforce connection
        try{
            // This must stay first, so that the default-org connection exists before the following
            // subtasks resolve the default context.
            migrateSalesforceConnectionPropertiesSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate Salesforce connection properties", exception);
            throw new IllegalStateException("Unable to migrate Salesforce connection properties", exception);
        }
        //Copy Salesforce settings properties
        try{
            // Settings, concepts and notifier info each return early when no default org exists. A
            // skipped connection step therefore leaves them with nothing to do, not with an error.
            migrateSalesforceSettingsSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate Salesforce settings properties", exception);
        }
        //Copy the concepts
        try{
            migrateSalesforceConceptsSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate Salesforce concepts properties", exception);
        }
        //Copy the notifier Info
        try{
            // This execute already catches its own exceptions and deletes the legacy value in a
            // finally block, so anything reaching this catch comes from that delete or from
            // logging.
            migrateNotifierInfoPropertySubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate Salesforce notifier info property", exception);
        }
        //Migrate AO properties to entity properties
        try{
            // This runs last. Its failures arrive wrapped in DataRelocationException, which this
            // catch logs without preventing the return below.
            migrationFromAOPropertiesToEntityPropertiesSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to migrate AO Properties to Entity Properties", exception);
        }
        // Steps two to five can each fail and be only logged, so an empty result does not prove
        // that every subtask changed data.
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        // This key must match the plugin's own key for SAL to associate the task and its build
        // number with that plugin.
        return "com.quatatia.salesforce.ZSalesforceJIRA";
    }
}
