/*
 * Contract for starting the Active Objects to entity properties migration job and for checking
 * whether that job is running.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

public interface ZSalesforceDataMigrationSchedulerService {

    void scheduleDataMigrationJobAndSendEmail(ZSfContext context, boolean sendException) throws Exception;

    boolean isMigrationJobActive();
}
