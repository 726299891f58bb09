/*
 * Refreshes the Salesforce entity properties of one issue from current Salesforce data. For each
 * Salesforce object name in refreshEntities it loads the org context, concept metadata and shared
 * fields, splits that object's entities into batches and queries the records page by page, writing
 * each returned record to the issue through setSfEntityProperty together with the fields to
 * truncate. A failure on one page is logged with that batch's ids, and a failure in setup is
 * logged and skips only that object. At the end the CreatedFrom property is restored when an
 * entity id for it was given.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntityPropertySingleRefresher implements Runnable {

    /**
     * Example: 1200 entities are queried in three batches of 500, 500 and 200, and each batch may
     * span several pages.
     */
    private static final int BATCH_SIZE = 500;
    private static final String ID_FIELD_NAME = "Id";
    private final Logger logger = Logger.getLogger(this.getClass());
    private final ZSfContextService zSfContextService;
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    private final SalesforceMetadataService salesforceMetadataService;
    private final SalesforceResourceService salesforceResourceService;
    private final String orgId;
    private final String issueKey;
    private final String createdFromEntityId;
    /**
     * Keyed by Salesforce object name; each value lists the entities of that object related to the
     * issue.
     */
    private final Map<String, List<IssueRelatedEntityBean>> refreshEntities;

    public EntityPropertySingleRefresher(ZSfContextService zSfContextService, ZIssueEntityPropertyService zIssueEntityPropertyService, SalesforceMetadataService salesforceMetadataService,
                                         SalesforceResourceService salesforceResourceService, String orgId, String issueKey, String createdFromEntityId,
                                         Map<String, List<IssueRelatedEntityBean>> refreshEntities) {
        this.zSfContextService = zSfContextService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.salesforceResourceService = salesforceResourceService;
        this.orgId = orgId;
        this.issueKey = issueKey;
        this.createdFromEntityId = createdFromEntityId;
        this.refreshEntities = refreshEntities;
    }

    @Override
    public void run() {
        final Map<String, Set<String>> fieldsToTruncateBySfObject = new HashMap<>();
        refreshEntities.forEach((sfObject, issueRelatedEntityBeans) -> {
            try {
                // Loaded again for each object; an exception from this or the metadata calls ends
                // up in the outer catch and skips only this object.
                ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(orgId);
                SFConceptMetadata conceptMetadata = salesforceMetadataService.getConceptMetadata(zSfContext, sfObject);
                List<SfObjectFieldResult> sharedFields = salesforceMetadataService.getSfObjectSharedFields(zSfContext, sfObject);
                final Set<String> fieldsToTruncate;
                if (fieldsToTruncateBySfObject.containsKey(sfObject)) {
                    fieldsToTruncate = fieldsToTruncateBySfObject.get(sfObject);
                } else {
                    // Taken from the concept metadata and passed with every record of this object.
                    fieldsToTruncate = conceptMetadata.fieldsToTruncate();
                    fieldsToTruncateBySfObject.put(sfObject, fieldsToTruncate);
                }
                Set<String> sharedFieldsAsSet = sharedFields.stream().map(SfObjectFieldResult::getName).collect(Collectors.toSet());
                // Id is always requested so each record carries the key read at the entity id
                // below.
                sharedFieldsAsSet.add(ID_FIELD_NAME);
                List<List<IssueRelatedEntityBean>> partialLists = Lists.partition(issueRelatedEntityBeans, BATCH_SIZE);
                partialLists.forEach(partialList -> {
                    // Each id is wrapped in single quotes, e.g. abc becomes 'abc'; duplicate ids
                    // in a batch collapse in the set.
                    Set<String> entitiesIds = partialList.stream().map(issueRelatedEntityBean -> "'" + issueRelatedEntityBean.getId() + "'").collect(Collectors.toSet());
                    String nextRecordsUrl = null;
                    // The first pass runs with a null page URL and later passes follow
                    // nextRecordsUrl.
                    do {
                        try {
                            String pageUrl = nextRecordsUrl;
                            // Cleared before the call so an exception ends paging for this batch
                            // instead of retrying the same page forever.
                            nextRecordsUrl = null;
                            JSONObject results = salesforceResourceService.getSalesforceEntitiesData(zSfContext, sfObject, sharedFieldsAsSet, entitiesIds, pageUrl);
                            // A null result or a totalSize of zero leaves nextRecordsUrl null,
                            // which ends the loop.
                            if (results != null && results.getInt("totalSize") > 0) {
                                JSONArray records = results.getJSONArray("records");
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject entityValue = records.getJSONObject(i);
                                    String entityId = entityValue.getString("Id");
                                    // If one write throws, the rest of this page and any further
                                    // pages of the batch are skipped and the whole batch is
                                    // logged.
                                    zIssueEntityPropertyService.setSfEntityProperty(issueKey, entityId, orgId, entityValue, fieldsToTruncate);
                                }
                                if (results.has("nextRecordsUrl")) {
                                    nextRecordsUrl = results.getString("nextRecordsUrl");
                                } else {
                                    nextRecordsUrl = null;
                                }
                            }
                        } catch (Exception ex) {
                            logger.warn("Failed to refresh entity properties for issue=" + issueKey + ". Following entities were not refreshed=" + entitiesIds, ex);
                        }
                    } while (StringUtils.isNotBlank(nextRecordsUrl));
                });
            } catch (Exception ex) {
                logger.error("Failed to refresh entity properties for issue=" + issueKey, ex);
            }
        });
        // Runs after every object is processed, whatever failed above; a blank id is skipped.
        if (StringUtils.isNotBlank(createdFromEntityId)) {
            try {
                zIssueEntityPropertyService.setCreatedFromProperty(issueKey, createdFromEntityId);
            } catch (ZJiraEntityPropertyException e) {
                logger.warn("Failed to restore CreatedFrom property for issue=" + issueKey + " and entity=" + createdFromEntityId, e);
            }
        }
    }
}
