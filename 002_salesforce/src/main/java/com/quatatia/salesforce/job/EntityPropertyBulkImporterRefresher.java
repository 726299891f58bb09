/*
 * Runs a Jira-Salesforce import or refresh job that copies Salesforce object data into Jira issue
 * entity properties. The job runs three steps in order. First it loads its settings from the
 * shared process service for its process type. Then it pages through Salesforce relationship
 * records and stores each one as a ZCRelationship row. Last, it fetches the shared fields of the
 * related entities in batches and writes them onto the linked issues. The current step is kept as
 * a process parameter, so a still-active process that already reached the update step skips
 * retrieval. The finally block always closes the process, mails a summary when addresses exist,
 * and clears the step parameters and every relationship row.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.quatatia.salesforce.ao.ZCRelationship;
import com.quatatia.salesforce.ao.ZCRelationshipService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.FieldNotFoundException;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.rest.util.ZCsvImporterUtils;
import com.quatatia.salesforce.service.SalesforceObjectEntityService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessState;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Single-use job object: the instance fields are filled while run() executes, so each run needs a
 * fresh instance.
 */
public class EntityPropertyBulkImporterRefresher implements Runnable {

    private final Logger logger = Logger.getLogger(this.getClass());

    /**
     * These labels are stored under the STEP parameter. They are compared to choose where a run
     * resumes, and they start the error messages built in run().
     */
    public static class ImporterStep {
        public static final String PREPARING_ENVIRONMENT = "Preparing environment";
        public static final String RETRIEVING_DATA = "Retrieving Jira-Salesforce relationships";
        public static final String UPDATING_DATA = "Updating Jira-Salesforce relationships";
    }

    /**
     * Keys of the parameters this job reads and writes on the shared process service under its own
     * process type.
     */
    public static class ImporterParam {
        public static final String STEP = "step";
        public static final String ENTITY_FIELD = "entityField";
        public static final String STARTED_BY = "startedBy";
        public static final String CANCELLED_BY = "cancelledBy";
        public static final String SF_ORG_ID = "sfOrgId";
        public static final String SF_OBJECT = "sfObject";
        public static final String SF_OBJECT_LABEL = "sfObjectLabel";
        public static final String EMAILS = "emails";
        public static final String ENTITIES_NOT_IMPORTED = "entitiesNotImported";
        public static final String CREATED_FROM_NOT_IMPORTED = "createdFromNotImported";
        public static final String CSV_SOURCE_PATH = "cvsSourcePath";

    }

    /**
     * Caps both the number of quoted ids sent in one relationship query and the number of
     * relationship rows handled per update batch.
     */
    private static final int BATCH_SIZE = 500;
	/**
	 * Always requested alongside the shared fields, because each returned record is keyed by this
	 * field in importRelatedEntities.
	 */
	private static final String ID_FIELD_NAME = "Id";

	private final ZSharedProcessService zSharedProcessService;
	private final SalesforceResourceService salesforceResourceService;
	private final ZJiraEntityPropertyService zJiraEntityPropertyService;
	private final SalesforceMetadataService salesforceMetadataService;
	private final SalesforceJiraMailService salesforceJiraMailService;
	private final ZSfContextService zSfContextService;
	private final ZCRelationshipService zcRelationshipService;
	private final SalesforceObjectEntityService salesforceObjectEntityService;
	private final ZIndexPropertiesService zIndexPropertiesService;
	
    /**
     * The fields below are set by preparingEnvironment and read by the later steps and by the
     * finally block. If the process was not active they keep their initial values, and
     * emailsToNotify stays null.
     */
    private String orgId;
    private String conceptName;
    private Set<String> emailsToNotify;
    /**
     * Entity ids read from the CSV source; stays null when no CSV path is set, which means all
     * relationships are retrieved.
     */
    private Set<String> entities;
    private String errorMessage;
    private ZSfContext zSfContext;
    /**
     * Null when the run resumes at the update step, since only the retrieval step uses it.
     */
    private String sfObjectEntityField;

	
	public EntityPropertyBulkImporterRefresher(
	        SalesforceJiraMailService salesforceJiraMailService,
	        ZSharedProcessService zSharedProcessService,
            SalesforceResourceService salesforceResourceService,
			SalesforceMetadataService salesforceMetadataService,
			ZSfContextService zSfContextService,
			ZCRelationshipService zcRelationshipService,
			SalesforceObjectEntityService salesforceObjectEntityService,
			ZIndexPropertiesService zIndexPropertiesService,
            ZJiraEntityPropertyService zJiraEntityPropertyService

    ) {
	    this.salesforceJiraMailService = salesforceJiraMailService;
	    this.zSharedProcessService = zSharedProcessService;
        this.salesforceResourceService = salesforceResourceService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.zJiraEntityPropertyService = zJiraEntityPropertyService;
        this.zSfContextService = zSfContextService;
        this.zcRelationshipService = zcRelationshipService;
        this.salesforceObjectEntityService = salesforceObjectEntityService;
        this.zIndexPropertiesService = zIndexPropertiesService;
    }

	@Override
	public void run() {

	    // The order matters: preparingEnvironment loads the org context and entity field that
	    // downloadSalesforceData needs, and downloadSalesforceData fills the relationship table
	    // that updatingSalesforceData consumes.
	    try {

	        preparingEnvironment();

	        downloadSalesforceData();

	        updatingSalesforceData();

        } catch (SfResponseErrorException sfResponseErrorException) {
            // The step read here is the last one recorded, so the message names the step that
            // failed, e.g. "Retrieving Jira-Salesforce relationships failed for 'Account'
            // Salesforce Object. " followed by the Salesforce error text.
            String currentStep = zSharedProcessService.getStringParameter(getJobType(), "step");
            String sfObjectLabel = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.SF_OBJECT_LABEL);
            String jobError = currentStep + " failed for '" + sfObjectLabel + "' Salesforce Object. ";
            logger.error(jobError, sfResponseErrorException);
            errorMessage = jobError + sfResponseErrorException.getMessage();
            return;

        } catch (FieldNotFoundException fieldNotFoundException) {
            String currentStep = zSharedProcessService.getStringParameter(getJobType(), "step");
            String sfObjectLabel = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.SF_OBJECT_LABEL);
            String message = currentStep + " failed for '" + sfObjectLabel + "' Salesforce Object. ";
            // Only the first two steps get an extra explanation; a failure during the update step
            // gets just the generic closing sentence.
            if (currentStep.equals(ImporterStep.PREPARING_ENVIRONMENT)) {
                message += "Can't define Salesforce Entity field. ";

            } else if (currentStep.equals(ImporterStep.RETRIEVING_DATA)) {
                message += "Can't process downloaded data from Salesforce. ";
            }

            message += "Required field not found in the response body.";
            errorMessage = message;
            logger.error(errorMessage, fieldNotFoundException);
            return;

        } catch (Exception exception) {
            String jobError = zSharedProcessService.getStringParameter(getJobType(), "step") + " failed. ";
            logger.error(jobError, exception);
            // A blank exception message gives, for example, "Updating Jira-Salesforce
            // relationships failed.  Unknown error.", with a double space because jobError already
            // ends in a space.
            errorMessage = StringUtils.isBlank(exception.getMessage())?
                    jobError + " Unknown error." :
                    jobError + exception.getMessage();
            return;

        } finally {
            // A blank errorMessage means no catch block ran; each catch sets the message and
            // returns, and this finally block still runs after that.
            if (StringUtils.isBlank(errorMessage)) {
                zSharedProcessService.finish(getJobType());

            } else {
                zSharedProcessService.finish(getJobType(), ProcessState.MESSAGE_FAILED, errorMessage);
            }
            zSharedProcessService.setRunningProcess(false);

            if (emailsToNotify == null || emailsToNotify.isEmpty()) {
                logger.warn("No emails to send Import / Refresh Data notification");

            } else {
                // Successful rows were deleted during the update, so only flagged failures are
                // left here. A row with both flags goes into entitiesNotImported only, and when
                // one issue key has several failed rows the last entity id overwrites the earlier
                // ones in its map.
                List<ZCRelationship> zcRelationships = zcRelationshipService.findNotImportedAndCreatedFromNotImportedOnly();
                Map<String, String> entitiesNotImported = new HashMap<>();
                Map<String, String> createdFromNotImported = new HashMap<>();
                zcRelationships.forEach(zcRelationship -> {
                    if(zcRelationship.isNotImported()) {
                        entitiesNotImported.put(zcRelationship.getIssueKey(), zcRelationship.getEntityId());
                    } else {
                        createdFromNotImported.put(zcRelationship.getIssueKey(), zcRelationship.getEntityId());
                    }
                });
                int total = zSharedProcessService.getTotalNumber(getJobType());
                // For example, a total of 120 with 5 entities not imported reports 115 imported.
                int imported = total - zSharedProcessService.getIntegerParameter(getJobType(), ImporterParam.ENTITIES_NOT_IMPORTED);
                salesforceJiraMailService.sendImportNotificationEmail(zSfContext, emailsToNotify,
                        zSharedProcessService.getStringParameter(getJobType(), ImporterParam.STARTED_BY),
                        conceptName,
                        zSharedProcessService.getStartTime(getJobType()),
                        zSharedProcessService.getEndTime(getJobType()),
                        total,
                        imported,
                        entitiesNotImported,
                        createdFromNotImported,
                        errorMessage);
            }

            // Clearing the step, entity field and CSV path, and then deleting every relationship
            // row, means the next run starts from scratch whether this run succeeded or failed.
            zSharedProcessService.putParameter(getJobType(), ImporterParam.ENTITY_FIELD, null);
            zSharedProcessService.putParameter(getJobType(), ImporterParam.STEP, null);
            zSharedProcessService.putParameter(getJobType(), ImporterParam.CSV_SOURCE_PATH, null);
            zcRelationshipService.deleteAll();
        }
    }

    private void preparingEnvironment() throws Exception {
        String entityField;

        // Nothing is loaded unless the shared process is active, so every field keeps its previous
        // value in that case.
        if (zSharedProcessService.getState(getJobType()) == ProcessState.STATE_ACTIVE) {

            orgId = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.SF_ORG_ID);
            conceptName = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.SF_OBJECT);
            logger.info(String.format("preparing environment for concept=%s from orgId=%s", conceptName, orgId));

            zSfContext = zSfContextService.getSfContextByOrgId(orgId);

            String registeredEmails = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.EMAILS);
            // The stored value is comma-separated; each part is trimmed, and repeated addresses
            // collapse into one entry in the set.
            emailsToNotify = Sets.newHashSet(StringUtils.stripAll(registeredEmails.split(",")));

            // The entity field and CSV ids matter only for retrieval, so they are not loaded once
            // the update step has been reached.
            if (!ImporterStep.UPDATING_DATA.equals(zSharedProcessService.getStringParameter(getJobType(), ImporterParam.STEP))) {
                entityField = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.ENTITY_FIELD);
                // A previously stored entity field takes precedence, and only a blank one triggers
                // a lookup against Salesforce.
                if (StringUtils.isBlank(entityField)) {
                    entityField = salesforceObjectEntityService.getSfObjectEntityField(zSfContext, conceptName);
                }
                String csvSource = zSharedProcessService.getStringParameter(getJobType(), ImporterParam.CSV_SOURCE_PATH);
                // A CSV source narrows the import to the entity ids listed in that file.
                if (StringUtils.isNotBlank(csvSource)) {
                    File file = ZCsvImporterUtils.getCsvFile(csvSource);
                    ZCsvImporterUtils.CsvImporterFileResult zCsvImporterFileResult = ZCsvImporterUtils.readCsvFile(file);
                    entities = zCsvImporterFileResult.getEntitiesIds();
                }
            } else {
                entityField = null;
            }
            sfObjectEntityField = entityField;
        }
    }

    private void downloadSalesforceData() throws Exception {

        logger.info(String.format("downloading salesforce for concept=%s from orgId=%s", conceptName, orgId));

        // If we have executed this process and it failed, we won't re-import the relationships again
        if (zSharedProcessService.getState(getJobType()) == ProcessState.STATE_ACTIVE) {
            // A run that stopped during retrieval drops its partial rows and retrieves everything
            // again; a run that stopped during update keeps its rows and skips this step.
            if (ImporterStep.RETRIEVING_DATA.equals(zSharedProcessService.getStringParameter(getJobType(), ImporterParam.STEP))) {
                this.zcRelationshipService.deleteAll();

            } else if (ImporterStep.UPDATING_DATA.equals(zSharedProcessService.getStringParameter(getJobType(), ImporterParam.STEP))) {
                return;
            }
        }

        // The step is recorded before the counters are reset, so a failure from here on is
        // reported as a retrieval failure.
        zSharedProcessService.putParameter(getJobType(), ImporterParam.STEP, ImporterStep.RETRIEVING_DATA);

        zSharedProcessService.setTotalNumber(getJobType(), 0);
        zSharedProcessService.setCurrentNumber(getJobType(), 0);
        zSharedProcessService.setIncorrectNumber(getJobType(), 0);

        zSharedProcessService.setMessage(getJobType(), null);

        zSharedProcessService.putParameter(getJobType(), ImporterParam.CANCELLED_BY, null);
        zSharedProcessService.putParameter(getJobType(), ImporterParam.ENTITIES_NOT_IMPORTED, null);
        zSharedProcessService.putParameter(getJobType(), ImporterParam.CREATED_FROM_NOT_IMPORTED, null);

        List<String> entitiesWithQuotes = null;

        // Each id is wrapped in single quotes for the query list; for example, 001A becomes
        // '001A'.
        if (entities != null && !entities.isEmpty()) {
            entitiesWithQuotes = entities.stream()
                    .map(entity -> "'" + entity + "'")
                    .collect(Collectors.toList());
        }

        if (entitiesWithQuotes != null) {
            // For example, 1200 quoted ids become chunks of 500, 500 and 200, and each chunk is
            // retrieved with its own pagination.
            List<List<String>> partialLists = Lists.partition(entitiesWithQuotes, BATCH_SIZE);

            for (List<String> partialList : partialLists) {
                retrieveAndDownloadRelationships(partialList);
            }

        } else {
            // A null list passes no id filter, so every relationship for the entity field is
            // requested.
            retrieveAndDownloadRelationships(entitiesWithQuotes);
        }

        //If the job was manually stopped we won't remember the already stored relationships
        if (!zSharedProcessService.isActive(getJobType())) {
            zcRelationshipService.deleteAll();
        }

        //Update the import total number since for CSV it can vary
        zSharedProcessService.setTotalNumber(getJobType(), zcRelationshipService.count());
    }

    /**
     * Fetches one chunk page by page and stores each page's records. The loop ends when there is
     * no next-page URL or when the process is no longer active, so a cancellation stops it between
     * pages.
     */
    private void retrieveAndDownloadRelationships(List<String> partialList) throws Exception {

        String nextRecordsUrl = null;

        do {
            JSONObject result = salesforceResourceService.getRelatedEntities(zSfContext, sfObjectEntityField, partialList,
                    nextRecordsUrl);

            // A result without a non-null totalSize stores nothing, and nextRecordsUrl keeps its
            // previous value.
            if (result != null && result.has("totalSize") && !result.isNull("totalSize")) {
                nextRecordsUrl = (result != null && result.has("nextRecordsUrl")) ?
                        result.getString("nextRecordsUrl") : null;
                storeZcRelationships(sfObjectEntityField, result);
            }
        } while (nextRecordsUrl != null && zSharedProcessService.isActive(getJobType()));
    }

    private void updatingSalesforceData() throws Exception {

        logger.info(String.format("updating salesforce data for concept=%s from orgId=%s", conceptName, orgId));

        // The update step is recorded before importing, so failure messages name it and a later
        // active run skips retrieval.
        zSharedProcessService.putParameter(getJobType(), ImporterParam.STEP, ImporterStep.UPDATING_DATA);

        importRelatedEntities();
    }

    /**
     * Turns each record into one relationship row. Any missing or null required field throws
     * FieldNotFoundException, which aborts the whole job; rows stored before that point are
     * removed by the finally block in run().
     */
    private void storeZcRelationships(String entityField, JSONObject jsonNode) throws Exception {

        String zIssueRField = "zsfjira__ZIssue__r";
        String jiraIssueIdField = "zsfjira__JiraIssueId__c";
        String issueIdField = "zsfjira__IssueId__c";
        String issueCreatedField = "zsfjira__IssueCreated__c";

        if (jsonNode.has("records")) {
            JSONArray records = jsonNode.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {

                JSONObject record = records.getJSONObject(i);

                if (!record.has(zIssueRField) || record.isNull(zIssueRField)) throw new FieldNotFoundException("'" + zIssueRField + "' field is missing or null");
                JSONObject zIssueR = record.getJSONObject(zIssueRField);

                if (!zIssueR.has("Name") || zIssueR.isNull("Name")) throw new FieldNotFoundException("'Name' field is missing or null");
                String issueKey = zIssueR.getString("Name");
                long issueId;

                // The JiraIssueId field is preferred, and the IssueId field is used only when the
                // first is absent or null.
                if (zIssueR.has(jiraIssueIdField) && !zIssueR.isNull(jiraIssueIdField)) {
                    issueId = zIssueR.getLong(jiraIssueIdField);

                } else if (zIssueR.has(issueIdField) && !zIssueR.isNull(issueIdField)) {
                    issueId = zIssueR.getLong(issueIdField);

                } else {
                    throw new FieldNotFoundException(String.format("'%s' and '%s' fields are missing or null", jiraIssueIdField, issueIdField));
                }

                if (!record.has(entityField) || record.isNull(entityField)) throw new FieldNotFoundException("'" + entityField + "' field is missing or null");
                String entityId = record.getString(entityField);

                if (!record.has(issueCreatedField) || record.isNull(issueCreatedField)) throw new FieldNotFoundException("'" + issueCreatedField + "' field is missing or null");
                boolean issueCreated = record.getBoolean(issueCreatedField);

                zcRelationshipService.create(issueKey, issueId, entityId, issueCreated);
            }

        } else {
            throw new FieldNotFoundException("'records' array is missing or null");
        }
    }

	/**
	 * Repeats batches of up to 500 unprocessed rows. For each batch it fetches the entity data
	 * once, writes the SF_ENTITY property (and CREATED_FROM where flagged) per row, and reindexes
	 * the affected issues. Then it deletes the successful rows and adds the batch size to the
	 * progress count. At the end it stores the failure counts for the summary.
	 */
	private void importRelatedEntities() throws Exception {

        List<SfObjectFieldResult> sharedFields = salesforceMetadataService.getSfObjectSharedFields(zSfContext, conceptName);
        Set<String> sharedFieldsAsSet = sharedFields.stream().map(SfObjectFieldResult::getName).collect(Collectors.toSet());
        sharedFieldsAsSet.add(ID_FIELD_NAME);

        while (zcRelationshipService.countNotProcessedOnly() > 0) {

            // Cancellation is checked once per batch, and dropping all rows here leaves the
            // failure summary empty.
            if (!zSharedProcessService.isActive(getJobType())) {
                zcRelationshipService.deleteAll();
                return;
            }

            List<ZCRelationship> zcRelationships = zcRelationshipService.findNotProcessedOnly(BATCH_SIZE);
            // Grouping collapses duplicate entity ids so each entity is requested once. For
            // example, rows (ISS-1, A), (ISS-2, A), (ISS-3, B) give {A: {ISS-1, ISS-2}, B:
            // {ISS-3}}; only the keys are used afterwards.
            Map<String, Set<String>> relationshipsGroupByEntityId = zcRelationships.stream()
                    .collect(Collectors.groupingBy(ZCRelationship::getEntityId,
                            HashMap::new,
                            Collectors.mapping(ZCRelationship::getIssueKey, Collectors.toSet())));

            Set<String> entitiesIds = relationshipsGroupByEntityId.keySet();
            Set<String> entitiesIdsWithSimpleQuote = entitiesIds.stream()
                    .map(entityId -> "'" + entityId + "'")
                    .collect(Collectors.toSet());

            Map<String, JSONObject> entities = new HashMap<>();
            String nextRecordsUrl = null;
            boolean fetchFailed = false;
            do {
                // A failed fetch is logged and ends the pagination. Entities missing from the map
                // are passed on with a null property value only when no fetch failed.
                try {
                    JSONObject results = salesforceResourceService.getSalesforceEntitiesData(zSfContext, conceptName,
                            sharedFieldsAsSet, entitiesIdsWithSimpleQuote, nextRecordsUrl);
                    // a page without a next page url ends the pagination
                    nextRecordsUrl = null;
                    // A missing result or a totalSize of 0 adds no records and ends the loop,
                    // because nextRecordsUrl was already reset.
                    if (results != null && results.getInt("totalSize") > 0) {
                        JSONArray records = results.getJSONArray("records");
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject entityValue = records.getJSONObject(i);
                            String entityId = entityValue.getString(ID_FIELD_NAME);
                            entities.put(entityId, entityValue);
                        }

                        if (results.has("nextRecordsUrl")) {
                            nextRecordsUrl = results.getString("nextRecordsUrl");
                        }
                    }

                } catch (Exception ex) {
                    logger.warn("Failed to refresh entity properties. Following entities were not refreshed=" + entitiesIds, ex);
                    fetchFailed = true;
                    nextRecordsUrl = null;
                }
            } while (StringUtils.isNotBlank(nextRecordsUrl));

            SFConceptMetadata conceptMetadata = salesforceMetadataService.getConceptMetadata(zSfContext, conceptName);
            // The same truncation set is passed to every property write in the batch.
            Set<String> fieldsToTruncate = conceptMetadata.fieldsToTruncate();

            // Reindexing happens when the issue key changes, so consecutive rows of one issue
            // share a single index call. An issue whose rows are not adjacent is indexed again.
            String previousIssueKey = "";
            boolean previousHasToIndex = false;
            for (ZCRelationship zcRelationship : zcRelationships) {

                String currentIssueKey = zcRelationship.getIssueKey();

                // Seeding with the first row's key makes the first comparison report no change.
                if (StringUtils.isBlank(previousIssueKey)) {
                    previousIssueKey = currentIssueKey;
                }

                boolean issueKeyChanges = issueKeyChanges(previousIssueKey, currentIssueKey);

                // Trace: rows ISS-1 ok, ISS-1 failed, ISS-2 failed. The first row sets the flag to
                // true. At the third row the key changes, so ISS-1 is indexed and the flag becomes
                // false. ISS-2 is therefore not indexed after the loop.
                if (previousHasToIndex && issueKeyChanges) {
                    indexManuallyIssue(previousIssueKey);
                }

                boolean notImported = false;
                boolean createdFromNotImported = false;

                try {
                    String currentEntityId = zcRelationship.getEntityId();
                    JSONObject propertyValue = entities.get(currentEntityId);
                    // After a failed fetch, a missing entity counts as a failure. When every fetch
                    // succeeded, a missing entity is written with a null property value instead.
                    if (fetchFailed && propertyValue == null) {
                        throw new IllegalStateException("Entity data not retrieved for " + currentEntityId);
                    }
                    long currentIssueId = zcRelationship.getIssueId();
                    zJiraEntityPropertyService.setSfEntityProperty(currentIssueId, currentEntityId, this.orgId,
                            propertyValue, fieldsToTruncate);
                    logger.info(String.format("Created SF_ENTITY property for %s - %s relationship",
                            currentIssueKey, currentEntityId));

                    // A CREATED_FROM failure marks only createdFromNotImported, because the
                    // SF_ENTITY property was already written and the row still counts as imported
                    // for indexing.
                    if (zcRelationship.isCreatedFrom()) {
                        try {
                            zJiraEntityPropertyService.setCreatedFromProperty(currentIssueId, currentEntityId);
                            logger.info(String.format("Creating CREATED_FROM property for %s",
                                    currentEntityId));

                        } catch (Exception ignored) {
                            createdFromNotImported = true;
                        }
                    }
                } catch (Exception ignored) {
                    notImported = true;
                }

                // Only failed rows are written back; their flags keep them out of the deletion
                // below and put them in the final counts and the summary mail.
                if (notImported || createdFromNotImported) {
                    zcRelationship.setNotImported(notImported);
                    zcRelationship.setCreatedFromNotImported(createdFromNotImported);
                    zcRelationshipService.update(zcRelationship);
                }

                // On a key change, the flag restarts with this row's outcome; within one issue,
                // any single success sets it.
                if (issueKeyChanges) {
                    previousIssueKey = currentIssueKey;
                    previousHasToIndex = !notImported;

                } else if (!previousHasToIndex && !notImported) {
                    previousHasToIndex = true;
                }
            }

            // Flushes the last issue of the batch, which has no following key change to trigger
            // its reindex.
            boolean hasPrevious = StringUtils.isNotBlank(previousIssueKey);
            if (hasPrevious && previousHasToIndex) {
                indexManuallyIssue(previousIssueKey);
            }

            // Only rows with neither failure flag are removed, so flagged rows remain for the
            // counts and the summary.
            List<ZCRelationship> successfullyImported = zcRelationships.stream()
                    .filter(zcRelationship -> !zcRelationship.isNotImported() && !zcRelationship.isCreatedFromNotImported())
                    .collect(Collectors.toList());
            zcRelationshipService.delete(successfullyImported);

            // Progress counts every row in the batch, whether it failed or not.
            int currentNumber = zSharedProcessService.getCurrentNumber(getJobType()) + zcRelationships.size();
            zSharedProcessService.setCurrentNumber(getJobType(), currentNumber);
        }

        // These counts are read in run() to compute the imported number and to fill the summary
        // mail.
        zSharedProcessService.putParameter(getJobType(), ImporterParam.ENTITIES_NOT_IMPORTED,
                this.zcRelationshipService.countNotImported());
        zSharedProcessService.putParameter(getJobType(), ImporterParam.CREATED_FROM_NOT_IMPORTED,
                this.zcRelationshipService.countCreatedFromNotImported());
    }

    private boolean issueKeyChanges(String previousIssueKey, String currentIssueKey) {
        // The comparison ignores case, so "iss-1" and "ISS-1" count as the same issue.
        return !previousIssueKey.equalsIgnoreCase(currentIssueKey);
    }

    /**
     * Reindex failures are only logged and never fail the job.
     */
    private void indexManuallyIssue(final String issueKey) {
        try {
            zIndexPropertiesService.indexRelatedSfObjectsIds(issueKey);
        } catch (Exception ignored) {
            logger.warn(String.format("We could not index %s manually", issueKey));
        }
    }

    /**
     * Every shared-process call in this class uses this single process type, so all parameters and
     * counters share one namespace.
     */
    private int getJobType() {
        return ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP;
    }
}
