/*
 * Moves the Salesforce relationships stored for one issue into the default org's context, then
 * removes the issue's legacy properties and reindexes it. The public entry point resolves the
 * default context and calls migrateAndClean, which loads the issue's relationships and passes each
 * one to the data migration service before removing legacy properties. Two field maps are shared
 * across all relationships of a single call. Failures are logged rather than thrown. Relationships
 * that fail to migrate are grouped in the caller's error map by exception message.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.DataRelocationException;
import com.quatatia.salesforce.jira.service.exception.ZIndexPropertiesServiceException;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class LazyMigrationServiceImpl implements LazyMigrationService {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZSfContextService zSfContextService;
    private final IssueSalesforceService issueSalesforceService;
    private final ZSalesforceDataMigrationService zSalesforceDataMigrationService;
    private final ZIndexPropertiesService zIndexPropertiesService;

    public LazyMigrationServiceImpl(ZSfContextService zSfContextService,
                                    IssueSalesforceService issueObjectService,
                                    ZSalesforceDataMigrationService zSalesforceDataMigrationService,
                                    ZIndexPropertiesService zIndexPropertiesService) {
        this.zSfContextService = zSfContextService;
        this.issueSalesforceService = issueObjectService;
        this.zSalesforceDataMigrationService = zSalesforceDataMigrationService;
        this.zIndexPropertiesService = zIndexPropertiesService;
    }

    /**
     * Only logs and returns when the key is blank or no default context is available. An exception
     * while looking up the context is logged and handled the same way as having no context.
     */
    @Override
    public void migrateAndCleanOnDefaultContext(String issueKey, Map<String, List<Pair<String, String>>> errorCollector) {
        logger.info(String.format("Starting lazy migration of relationships related to issueKey %s ...", issueKey));
        if (StringUtils.isNotBlank(issueKey)) {

            ZSfContext zSfContext = null;
            try {
                zSfContext = zSfContextService.getSfContextForDefaultOrg();
            } catch (Exception e) {
                logger.error("Error, no default context", e);
            }

            if (zSfContext != null) {
                // A null collector is replaced by a local map, so the migration still runs but the
                // caller never sees the collected failures.
                if (errorCollector == null) {
                    errorCollector = new HashMap<>();
                }
                migrateAndClean(zSfContext, issueKey, errorCollector);
                // Indexing runs even when some relationships failed to migrate. An indexing
                // failure only produces a warning.
                try {
                    zIndexPropertiesService.indexRelatedSfObjectsIds(issueKey);
                } catch (ZIndexPropertiesServiceException e) {
                    logger.warn(String.format("We could not index %s manually", issueKey));
                }
            } else {
                logger.info(String.format("We could not do lazy migration of relationships related to %s because there is no default context.", issueKey));
            }

            logger.info(String.format("Finished lazy AO migration related to Issue %s ...", issueKey));
        } else {
            logger.error(String.format("We could not do lazy migration of relationships related  to %s", issueKey));
        }
    }

    /**
     * Legacy properties are removed even after per-relationship failures, because those failures
     * are caught inside migrateAndRemoveRelations. Any other exception from migration propagates
     * and skips the removal and the indexing.
     */
    private void migrateAndClean(ZSfContext zSfContext, String issueKey, Map<String, List<Pair<String, String>>> errorsCollector) {

        Collection<IssueSalesforce> relationships = issueSalesforceService.findByIssueKey(issueKey);

        migrateAndRemoveRelations(zSfContext, relationships, errorsCollector);

        removeLegacyProperties(issueKey);
    }

    /**
     * Any exception is logged with its message and swallowed, so cleanup problems never abort the
     * caller.
     */
    private void removeLegacyProperties(String issueKey) {
        try {
            zSalesforceDataMigrationService.removeLegacyProperties(issueKey);
        } catch (Exception e) {
            String msg = String.format("We could not remove legacy property from %s. ", issueKey);
            logger.error(msg + e.getMessage(), e);
        }
    }

    private void migrateAndRemoveRelations(ZSfContext zSfContext,
                                           Collection<IssueSalesforce> relationships,
                                           Map<String, List<Pair<String, String>>> errorsCollector) {

        // These maps are created once per call and passed to every migration call, so the
        // migration service can accumulate field names per concept holder across all of the
        // issue's relationships. They are not read here afterwards.
        Map<String, Set<String>> fieldsToTruncateByConceptHolder = new HashMap<>();
        Map<String, Set<String>> fieldsToKeepByConceptHolder = new HashMap<>();

        for (IssueSalesforce relationship : relationships) {
            try {
                zSalesforceDataMigrationService.migrateAndRemoveIssueSFObjectRelation(zSfContext, relationship, fieldsToTruncateByConceptHolder, fieldsToKeepByConceptHolder);
            } catch (DataRelocationException e) {
                String msg = String.format("We could not migrate the relationship %s -- %s", relationship.getIssueKey(), relationship.getSalesforceId());
                logger.error(msg, e);

                // The exception message is the grouping key. For example, two relationships that
                // both fail with message "X" end up in a single list under "X" holding both
                // (issueKey, salesforceId) pairs.
                String key = e.getMessage();
                // An existing list is reused and appended to. The later put only re-stores the
                // same list, or stores the new one.
                List<Pair<String, String>> errorRelation = (!errorsCollector.containsKey(key)) ? new LinkedList<>() : errorsCollector.get(key);
                errorRelation.add(new MutablePair<>(relationship.getIssueKey(), relationship.getSalesforceId()));
                errorsCollector.put(key, errorRelation);
            }
        }
    }
}
