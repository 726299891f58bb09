/*
 * Background job that moves issue-to-Salesforce relation rows into entity properties. run streams
 * every relation row through RelationshipStreamCallback, which migrates each row and, when the
 * issue key changes, reindexes the finished issue and removes its legacy properties. Afterwards
 * run flushes the last issue, marks the process finished, runs two cleanup subtasks and emails a
 * report with failures grouped by error message. Progress counters live in the shared process
 * service.
 */
package com.quatatia.salesforce.job;

import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.upgrade.v2.CleanSalesforceConnectionPropertiesSubTask;
import com.quatatia.salesforce.upgrade.v2.CleanSalesforceSettingsSubTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class AosToEntityPropertiesMigrator implements Runnable {

	public static class Params {
        public static final String EMAIL_TO = "email_to";
		public static final String USER = "user";
	}

	/**
	 * Stateful visitor for one run: it holds the progress counters and the last seen issue key,
	 * and passes the same two field maps to every migration call.
	 */
	public class RelationshipStreamCallback implements EntityStreamCallback<IssueSalesforce, Integer> {

        /**
         * Maps an exception message to the (issue key, Salesforce id) pairs that failed with it;
         * run creates this map and later hands it to the report email.
         */
        private final Map<String, List<Pair<String, String>>> errorRelationCollector;
		private int rows;
		private int errorRows;
		private String previousIssueKey;
		private final Map<String, Set<String>> fieldsToTruncateByConceptHolder = new HashMap<>();
		private final Map<String, Set<String>> fieldsToKeepByConceptHolder = new HashMap<>();

        public RelationshipStreamCallback(Map<String, List<Pair<String, String>>> errorRelationCollector) {
            this.errorRelationCollector = errorRelationCollector;
			rows = 0;
			errorRows = 0;
			previousIssueKey = "";
		}

        @Override
        public void onRowRead(final IssueSalesforce entity) {
			// Rows for one issue must arrive one after another. With keys ABC-1, ABC-1, ABC-2, the
			// first row only records ABC-1, the second changes nothing, and the third flushes
			// ABC-1 before recording ABC-2; run flushes the last key. Keys compare
			// case-insensitively, and interleaved keys would flush an issue once per run of rows.
			String currentIssueKey = retrieveOrBlankIssueKey(entity);
			if (issueKeyChanges(currentIssueKey)) {
				if (StringUtils.isNotBlank(previousIssueKey)) {
					indexManuallyAndRemoveLegacyProperties(previousIssueKey);
				}
				previousIssueKey = currentIssueKey;
			}
            try {
                zSalesforceDataMigrationService.migrateAndRemoveIssueSFObjectRelation(zSfContext, entity, fieldsToTruncateByConceptHolder, fieldsToKeepByConceptHolder);
            } catch (Exception e) {
				// Failures are grouped by exception message, so identical errors share one list in
				// the report.
				String key = e.getMessage();
				List<Pair<String, String>> relations = !errorRelationCollector.containsKey(key) ? new LinkedList<>() : errorRelationCollector.get(key);
				relations.add(new MutablePair<>(entity.getIssueKey(), entity.getSalesforceId()));
				errorRelationCollector.put(key, relations);
				errorRows++;
				zSharedProcessService.setIncorrectNumber(getJobType(), errorRows);
            } finally {
                // Counted in finally so the current number also advances for failed rows and can
                // reach the total.
                rows++;
                zSharedProcessService.setCurrentNumber(getJobType(), rows);
            }
        }

		/**
		 * A failed key lookup is logged and yields "". That flushes the previous issue, and the
		 * next row then starts fresh without a flush.
		 */
		private String retrieveOrBlankIssueKey(IssueSalesforce entity) {
			String issueKey = "";
			try {
				issueKey = entity.getIssueKey();
			} catch (Exception e) {
				logger.error("We could not retrieve issueKey. " + e.getMessage(), e);
			}
			return issueKey;
		}

		private boolean issueKeyChanges(String issueKey) {
			if (StringUtils.isBlank(previousIssueKey)) {
				return true;
			}
			return !previousIssueKey.equalsIgnoreCase(issueKey);
		}

		public String getPreviousIssueKey() {
			return previousIssueKey;
		}

	}

	private final Logger logger = Logger.getLogger(this.getClass());
	private final ZSalesforceDataMigrationService zSalesforceDataMigrationService;
	private final ZSharedProcessService zSharedProcessService;
	private final IssueSalesforceService issueSalesforceService;
	private final SalesforceEntityService salesforceEntityService;
	private final SalesforceJiraMailService salesforceJiraMailService;
	private final ZIndexPropertiesService zIndexPropertiesService;
	private final ZSfContext zSfContext;
	private final CleanSalesforceConnectionPropertiesSubTask cleanSalesforceConnectionPropertiesSubTask;
	private final CleanSalesforceSettingsSubTask cleanSalesforceSettingsSubTask;

	public AosToEntityPropertiesMigrator(final ZSfContext zSfContext, final IssueSalesforceService issueSalesforceService, final SalesforceEntityService salesforceEntityService, final ZSalesforceDataMigrationService zSalesforceDataMigrationService,
										 final ZSharedProcessService zSharedProcessService, final SalesforceJiraMailService salesforceJiraMailService, final ZIndexPropertiesService zIndexPropertiesService, final ZAppProperties zAppProperties) {
		this.zSfContext = zSfContext;
		this.issueSalesforceService = issueSalesforceService;
		this.salesforceEntityService = salesforceEntityService;
		this.zSalesforceDataMigrationService = zSalesforceDataMigrationService;
		this.zSharedProcessService = zSharedProcessService;
		this.salesforceJiraMailService = salesforceJiraMailService;
		this.zIndexPropertiesService = zIndexPropertiesService;
		this.cleanSalesforceConnectionPropertiesSubTask = new CleanSalesforceConnectionPropertiesSubTask(zAppProperties);
		this.cleanSalesforceSettingsSubTask = new CleanSalesforceSettingsSubTask(zAppProperties);
	}

	@Override
	public void run() {
        RelationshipStreamCallback relationshipStreamCallback;
		try {
			String to = zSharedProcessService.getStringParameter(getJobType(), "email_to");
			String user = zSharedProcessService.getStringParameter(getJobType(), "user");

			// The total is taken before streaming, and the correct count reported later is this
			// total minus failures; for example, 10 rows with 3 failures report 7.
			zSharedProcessService.setTotalNumber(getJobType(), issueSalesforceService.count());
            Map<String, List<Pair<String, String>>> errorRelationCollector = new HashMap<>();
			relationshipStreamCallback = new RelationshipStreamCallback(errorRelationCollector);
			issueSalesforceService.streamAllOrderByIssueKey(relationshipStreamCallback);

			// The stream flushes an issue only when a different key follows, so the final issue is
			// handled here.
			String lastIssueKey = relationshipStreamCallback.getPreviousIssueKey();
			if (StringUtils.isNotBlank(lastIssueKey)) {
				indexManuallyAndRemoveLegacyProperties(lastIssueKey);
			}
			// Counts again after the stream, and removes all Salesforce entities only when no
			// relation rows remain.
			if (issueSalesforceService.count() == 0) {
				salesforceEntityService.removeAll();
			}

            int correctedImported = zSharedProcessService.getTotalNumber(getJobType()) - zSharedProcessService.getIncorrectNumber(getJobType());

			// The cleanup subtasks and the email run after finish, so the report reads the end
			// time afterwards.
			zSharedProcessService.finish(getJobType());

			cleanSalesforceConnectionPropertiesSubTask.execute();
			cleanSalesforceSettingsSubTask.execute();

			this.salesforceJiraMailService.sendMigrationReportEmail(zSfContext, to, user,
					zSharedProcessService.getStartTime(getJobType()),
					zSharedProcessService.getEndTime(getJobType()),
					zSharedProcessService.getTotalNumber(getJobType()),
					correctedImported, errorRelationCollector, "");

			// Reached only when everything above succeeded; any exception is logged and swallowed
			// without resetting progress.
			zSharedProcessService.setCurrentNumber(getJobType(), 0);
		} catch (Exception e) {
			logger.error("Unexpected error when running Migration of AOs properties to Entity properties Job. " + e.getMessage(), e);
		} finally {
			// Runs whether or not the job failed.
			zSharedProcessService.checkRunningProcessAndSet(true, false);
		}
	}

	/**
	 * The two steps sit in separate try blocks, so an indexing failure still lets the legacy
	 * properties be removed; neither failure stops the migration.
	 */
	private void indexManuallyAndRemoveLegacyProperties(String issueKey) {
		try {
			zIndexPropertiesService.indexRelatedSfObjectsIds(issueKey);
		} catch(Exception e) {
			logger.error(String.format("We could not index relatedSalesforceEntities for %s manually. ", issueKey) + e.getMessage(), e);
		}
		try {
			zSalesforceDataMigrationService.removeLegacyProperties(issueKey);
		} catch(Exception e) {
			logger.warn(String.format("We could not remove Legacy properties from %s. ", issueKey) + e.getMessage(), e);
		}
	}

	/**
	 * Every counter and parameter of this job is keyed by this one process type.
	 */
	private int getJobType() {
		return ProcessType.MIGRATE_AOS_TO_ENTITY_PROP;
	}

}
