/*
 * Reads the Salesforce entities linked to a Jira issue and checks whether an issue has any. It
 * looks in both the issue entity properties and the relations that IssueSalesforceService still
 * holds. Before reading entities, it migrates the relations of that one issue from
 * IssueSalesforceService. If the scheduled migration job is not active, or the per-issue migration
 * fails, it throws ZAOToEntityPropMigrationRequiredException and returns nothing.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.service.exception.ZAOToEntityPropMigrationRequiredException;

import java.util.List;

import org.apache.log4j.Logger;

public class ZIssueEntityPropertyAdapterServiceImpl implements ZIssueEntityPropertyAdapterService {

    private final Logger logger = Logger.getLogger(getClass());

    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    private final IssueSalesforceService issueSalesforceService;
    /**
     * Migrates the IssueSalesforceService relations of one issue on demand.
     */
    private final LazyMigrationService propertiesLazyMigrationService;
    /**
     * Only asked whether the migration job is active. That decides whether the per-issue migration
     * may run.
     */
    private final ZSalesforceDataMigrationSchedulerService zSalesforceDataMigrationSchedulerService;

    public ZIssueEntityPropertyAdapterServiceImpl(
            final ZIssueEntityPropertyService zIssueEntityPropertyService, final IssueSalesforceService issueSalesforceService,
            final LazyMigrationService propertiesLazyMigrationService,
            final ZSalesforceDataMigrationSchedulerService zSalesforceDataMigrationSchedulerService) {
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.issueSalesforceService = issueSalesforceService;
        this.propertiesLazyMigrationService = propertiesLazyMigrationService;
        this.zSalesforceDataMigrationSchedulerService = zSalesforceDataMigrationSchedulerService;
    }

    @Override
    public List<SfEntity> getSfEntities(Issue issue) throws ZAOToEntityPropMigrationRequiredException {
        // Runs before the read, so an issue that cannot be migrated fails without any entities
        // being returned.
        migrateIfNeeded(issue.getKey());
        return zIssueEntityPropertyService.getSfEntities(issue.getId());
    }

    @Override
    public boolean hasSfEntities(String issueKey) {
        // A null key returns false without querying either store.
        if(issueKey == null){
            return false;
        }
        // Entity properties are checked first, so the relation lookup runs only when the issue has
        // none.
        return zIssueEntityPropertyService.hasSfEntities(issueKey) || hasRelationsInAOs(issueKey);
    }

    private void migrateIfNeeded(String issueKey) throws ZAOToEntityPropMigrationRequiredException {

        if (hasRelationsInAOs(issueKey)){
            // Relations exist but the job is not active, so this throws instead of migrating.
            if(!zSalesforceDataMigrationSchedulerService.isMigrationJobActive()){
                throw new ZAOToEntityPropMigrationRequiredException(
                        "Salesforce Properties migration required in quataTiaConnect after upgrade to version >= 1.16.x. Contact your Jira Admin.");
            }

            //lazily migrate the pending relations of this single issue key
            try{
                // The second argument is passed as null. Only this issue key is migrated.
                propertiesLazyMigrationService.migrateAndCleanOnDefaultContext(issueKey, null);
            }catch (Exception e) {
                logger.error(String.format("Error in lazy migration of relationships related to %s", issueKey), e);
                throw new ZAOToEntityPropMigrationRequiredException(
                        String.format("Salesforce Properties migration of %s could not be completed. Contact your Jira Admin.", issueKey));
            }
        }
    }

    private boolean hasRelationsInAOs(String issueKey) {
        // True when findByIssueKey returns at least one relation for the key.
        return !(issueSalesforceService.findByIssueKey(issueKey).isEmpty());
    }
}
