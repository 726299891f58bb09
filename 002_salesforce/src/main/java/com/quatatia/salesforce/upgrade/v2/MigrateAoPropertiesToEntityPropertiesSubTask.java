/*
 * Looks up the default Salesforce org context and passes it, with false as the second argument, to
 * scheduleDataMigrationJobAndSendEmail. Any failure on this path reaches the caller as one
 * DataRelocationException.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationSchedulerService;
import com.quatatia.salesforce.jira.service.exception.DataRelocationException;
import com.quatatia.salesforce.service.ZSfContextService;

public class MigrateAoPropertiesToEntityPropertiesSubTask {

    private final ZSfContextService zSfContextService;
    private final ZSalesforceDataMigrationSchedulerService salesforceDataMigrationSchedulerService;

    public MigrateAoPropertiesToEntityPropertiesSubTask(ZSfContextService zSfContextService,
            ZSalesforceDataMigrationSchedulerService salesforceDataMigrationSchedulerService) {
        this.zSfContextService = zSfContextService;
        this.salesforceDataMigrationSchedulerService = salesforceDataMigrationSchedulerService;
    }

    public void execute() throws Exception {
        try {
            // The context is not null-checked here, so whatever the lookup returns goes straight
            // to the scheduler.
            ZSfContext context = zSfContextService.getSfContextForDefaultOrg();
            salesforceDataMigrationSchedulerService.scheduleDataMigrationJobAndSendEmail(context, false);
        } catch (Exception e) {
            // This wraps failures from both the context lookup and the scheduling call, and keeps
            // the original exception as the cause.
            throw new DataRelocationException("We found an unexpected error while migrating ao properties to entity properties. ", e);
        }
    }

}
