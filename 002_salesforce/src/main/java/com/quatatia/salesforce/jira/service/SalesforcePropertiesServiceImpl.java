/*
 * Builds the per-organization view of the Salesforce records linked to a Jira issue, and reports
 * whether the issue has attachments. loadProperties reads the issue's linked entities and collects
 * their distinct org IDs. It orders those IDs with the default org first, then for each org groups
 * the entities by record type and fills one SFEntitiesTable per integrated object type. Failures
 * are handled at three levels: a single entity, a single org, or the whole load. At each level the
 * error is logged, and the code either continues or records an error message on the returned
 * result instead of throwing.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.jira.service.results.SfPropertiesCollectionResult;
import com.quatatia.salesforce.jira.service.results.SfPropertiesResult;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.webpanel.SFEntitiesTable;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.MissingSalesforceAuthenticationException;
import com.quatatia.salesforce.service.exception.ZAOToEntityPropMigrationRequiredException;
import com.quatatia.salesforce.service.results.SalesforceCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.resolver.util.ArrayMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePropertiesServiceImpl implements SalesforcePropertiesService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;
    private final SalesforceMetadataService salesforceMetadataService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final SalesforceJiraSettingsService salesforceJiraSettingsService;
    private final SalesforceCredentialsService salesforceCredentialsService;
    private final ZSfContextService zSfContextService;
    private final JiraUtils jiraUtils;
    private final AttachmentManager attachmentManager;


    public SalesforcePropertiesServiceImpl(ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService,
            SalesforceMetadataService salesforceMetadataService, SalesforceMetadataManager salesforceMetadataManager,
            SalesforceJiraSettingsService salesforceJiraSettingsService, SalesforceCredentialsService salesforceCredentialsService,
            ZSfContextService zSfContextService, JiraUtils jiraUtils, AttachmentManager attachmentManager) {
        this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.salesforceJiraSettingsService = salesforceJiraSettingsService;
        this.salesforceCredentialsService = salesforceCredentialsService;
        this.zSfContextService = zSfContextService;
        this.jiraUtils = jiraUtils;
        this.attachmentManager = attachmentManager;
    }

    @Override
    public SfPropertiesCollectionResult loadProperties(Issue issue) {

        // The result is returned whether or not loading fails, so errors reach callers as its
        // error message and migration flag rather than as exceptions.
        SfPropertiesCollectionResult sfPropertiesCollectionResult = new SfPropertiesCollectionResult();
        try {
            List<SfEntity> sfEntities = zIssueEntityPropertyAdapterService.getSfEntities(issue);
            if (!sfEntities.isEmpty()) {

                // TreeSet drops duplicate org IDs and sorts them in natural string order, so the
                // org sequence is stable across calls; e.g. entities from orgs B, A, B give [A,
                // B].
                Set<String> orgIds = new TreeSet<>();
                sfEntities.forEach(sfEntity -> orgIds.add(sfEntity.getSfEntityId().getOrgId()));

                // The only reordering is moving the default org to the front; the other orgs keep
                // their sorted order.
                List<String> sortedOrgIds = putDefaultOrgIdFirst(orgIds);

                sortedOrgIds.forEach(orgId -> {
                    // Errors are caught per org, so one disconnected or failing org does not stop
                    // the others; a failed org adds no SfPropertiesResult at all.
                    try {
                        Map<String, SFEntitiesTable> entitiesByConcept = new ArrayMap<>();
                        ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(orgId);
                        SalesforceCredentials salesforceCredentials = salesforceCredentialsService.getCredentials(zSfContext);
                        String instanceUrl = salesforceCredentials.getInstanceUrl();
                        // Grouping scans the full entity list again for each org and keeps only
                        // this org's entities.
                        Map<String, List<SfEntity>> sfEntitiesByConcept = groupSfEntitiesByConcept(orgId, sfEntities);

                        int countEntities = 0;
                        // The loop is driven by the org's integrated object types, so entities
                        // whose type is not integrated for this org are left out of the tables and
                        // the count.
                        List<SfObjectResult> integratedSfObjects = salesforceMetadataService.getIntegratedSfObjects(zSfContext);
                        for (SfObjectResult sfObjectResult : integratedSfObjects) {
                            String sfObject = sfObjectResult.getName();

                            List<SfEntity> entities = sfEntitiesByConcept.get(sfObject);
                            if (entities != null && !entities.isEmpty()) {

                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Found %d entity(ies) of concept=%s for %s in the '%s' connection with ID %s",
                                            entities.size(), sfObject, issue.getKey(), zSfContext.getOrgAlias(), zSfContext.getOrgId()));
                                }

                                for (SfEntity sfEntity : entities) {
                                    try {

                                        // The table is created lazily on the first entity of a
                                        // type, so only types with at least one entity get a
                                        // table; because creation sits inside the per-entity try,
                                        // a failed creation drops that entity and the next entity
                                        // of the type tries again.
                                        if (!entitiesByConcept.containsKey(sfObject)) {
                                            entitiesByConcept.put(sfObject, buildEmptySFEntityTable(zSfContext, sfObject));
                                        }
                                        SFEntitiesTable sfEntitiesTable = entitiesByConcept.get(sfObject);
                                        sfEntitiesTable.addRow(sfEntity.getValue(), sfEntity.getSfEntityId().getId(), instanceUrl);

                                        // The counter is incremented only after addRow succeeds,
                                        // so the total excludes entities that failed.
                                        countEntities++;
                                    } catch (Exception exception) {
                                        logger.error("Failed to process entity of type=" + sfObject + " and id="
                                                + sfEntity.getSfEntityId().getId(), exception);
                                    }
                                }
                            }
                        }

                        // The result is added even when no entity matched an integrated type,
                        // giving an empty table map and a count of zero.
                        sfPropertiesCollectionResult.addSfPropertiesResult(new SfPropertiesResult(zSfContext.getOrgId(),
                                zSfContext.getOrgAlias(), entitiesByConcept, countEntities));

                    } catch (MissingSalesforceAuthenticationException missingSalesforceAuthenticationException) {
                        // This exception is logged as a warning and the org is skipped, while any
                        // other exception below is logged as an error.
                        logger.warn("Ignoring SfEntity because OrgId: " + orgId + " is not connected to Jira",
                                missingSalesforceAuthenticationException);
                    } catch (Exception exception) {
                        logger.error("Error trying to process SfEntity for OrgId:" + orgId, exception);
                    }
                });
            }
        } catch (ZAOToEntityPropMigrationRequiredException zaoToEntityPropMigrationRequiredException) {
            // Only work outside the per-org lambda, such as reading the issue's entities, can
            // reach this catch; the migration flag lets callers tell this case apart from a
            // general failure.
            logger.error("Error loading SF properties for Issue: " + issue.getKey(), zaoToEntityPropMigrationRequiredException);
            sfPropertiesCollectionResult.setErrorMessage("Error: " + zaoToEntityPropMigrationRequiredException.getMessage());
            sfPropertiesCollectionResult.setMigrationErrorMessage(true);
        } catch (Exception e) {
            logger.error("Error loading SF properties for Issue: " + issue.getKey(), e);
            sfPropertiesCollectionResult.setErrorMessage("Error: " + e.getMessage());
        }

        return sfPropertiesCollectionResult;
    }

    @Override
    public boolean hasAttachments(Issue issue) {
        // True when the attachment manager returns at least one attachment for the issue.
        List<Attachment> attachments = attachmentManager.getAttachments(issue);
        return (!attachments.isEmpty());
    }

    /**
     * The last argument reads the org's ZC_UPLOAD_AS_SALESFORCE_FILE setting, so each table
     * carries that org's upload preference.
     */
    private SFEntitiesTable buildEmptySFEntityTable(ZSfContext zSfContext, String concept) {
        return new SFEntitiesTable(zSfContext, salesforceMetadataManager, jiraUtils, concept,
                salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_UPLOAD_AS_SALESFORCE_FILE"));
    }

    /**
     * Keys are the record type read from each entity value's attributes.type field; e.g. an entity
     * whose value has attributes {type: Account} lands under key Account.
     */
    private Map<String, List<SfEntity>> groupSfEntitiesByConcept(String orgId, List<SfEntity> sfEntities) {

        Map<String, List<SfEntity>> sfEntitiesByConcept = new ArrayMap<>();
        sfEntities.forEach(sfEntity -> {
            // Entities of other orgs are skipped; return only ends this lambda iteration.
            if (!sfEntity.getSfEntityId().getOrgId().equals(orgId)) {
                return;
            }

            try {
                JSONObject value = sfEntity.getValue();
                String sfObjectType = value.getJSONObject("attributes").getString("type");
                List<SfEntity> sfEntityAux = sfEntitiesByConcept.get(sfObjectType);
                if (sfEntityAux == null) {
                    sfEntityAux = new ArrayList<>();
                    sfEntitiesByConcept.put(sfObjectType, sfEntityAux);
                }
                sfEntityAux.add(sfEntity);
            } catch (JSONException jsonException) {
                // An entity without attributes or type is logged by its property key and dropped
                // from the grouping, so it appears in no table.
                logger.error("Failed to process entity property=" + sfEntity.getSfEntityId().getEntityPropertyKey(),
                        jsonException);
            }
        });
        return sfEntitiesByConcept;
    }

    private List<String> putDefaultOrgIdFirst(Set<String> orgIds) {
        // With a single org there is nothing to reorder, and the default org is not looked up.
        if (orgIds.size() == 1) {
            return new ArrayList<>(orgIds);
        }
        ZSfContext zSfContext = null;
        // A failure reading the default org only loses the reordering; the sorted order is still
        // returned.
        try {
            zSfContext = zSfContextService.getSfContextForDefaultOrg();
        } catch (Exception exception) {
            logger.warn("Failed to get context for default org", exception);
        }

        if (zSfContext != null && orgIds.contains(zSfContext.getOrgId())) {
            List<String> orgIdsAsList = new ArrayList<>(orgIds);
            // Example: orgs {A, B, C} with default B give [B, A, C]; with default A the sorted
            // list already starts correctly and is returned as is.
            if (!orgIdsAsList.get(0).equals(zSfContext.getOrgId())) {
                List<String> sortedOrgIds = new ArrayList<>();
                sortedOrgIds.add(zSfContext.getOrgId());
                // This removes the default from the caller's set itself, so after this call that
                // set no longer holds it.
                orgIds.remove(zSfContext.getOrgId());
                sortedOrgIds.addAll(orgIds);
                return sortedOrgIds;
            }
        }
        return new ArrayList<>(orgIds);
    }
}
