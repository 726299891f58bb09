/*
 * Brings the plugin's stored data to model version 1: upgrade first has Active Objects migrate the
 * schema of seven entity types, then runs five cleanups that each load every row of one table,
 * keep the first row seen for each key and delete the later ones. Only the concept cleanup touches
 * another table, moving dependent SalesforceEntity rows onto the kept concept, and it runs before
 * the SalesforceEntity cleanup. IssueSalesforce and JiraSfComment rows are migrated but never
 * deduplicated.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpgradeTask001 implements ActiveObjectsUpgradeTask {

	/**
	 * Shared by all methods; messages go to the log4j category named after this class.
	 */
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Active Objects compares this with the stored model version to decide whether this task's
	 * upgrade must run.
	 */
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("1");
    }
	/**
	 * migrate runs first so the tables and columns of all seven types match these interfaces
	 * before any find below reads them.
	 */
	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		logger.info("Starting upgrade task for version 1 in Salesforce JIRA Active Objects. Current version: " + currentVersion);
		//Do migrations
		ao.migrate(ChatterEventEntity.class,
				IssueSalesforce.class,
				JiraSfComment.class,
				ReportDataEntity.class,
				SalesforceConcept.class,
				SalesforceContext.class,
				SalesforceEntity.class);

		//Clean duplicated values
		cleanChatterDuplicates(ao);
		cleanReportDataEntityDuplicates(ao);
		// Concepts are cleaned before SalesforceEntity rows, so rows repointed away from a deleted
		// concept are also seen by the last cleanup.
		cleanSalesforceConceptEntityDuplicates(ao);
		cleanSalesforceContextEntityDuplicates(ao);
		cleanSalesforceEntityDuplicates(ao);


		logger.info("Finished upgrade task. New model version is: " + this.getModelVersion());
    }

	/**
	 * Keeps the first row find returns for each event key and deletes the rest; for keys 5, 7, 5,
	 * 5 in that order, the third and fourth rows go and 5 is logged once.
	 */
	private void cleanChatterDuplicates(ActiveObjects ao) {
		ChatterEventEntity [] entities = ao.find(ChatterEventEntity.class);
		if (entities == null || entities.length <= 0){
			return;
		}
		logger.info("Looking for corrupted data on ChatterEventEntity before migration");
		Set<Long>keys = new HashSet<Long>();
		// keysForRemove only feeds the warning; entitiesForRemove holds the rows to delete.
		Set<Long>keysForRemove = new HashSet<Long>();
		Set<ChatterEventEntity>entitiesForRemove = new HashSet<ChatterEventEntity>();
		for (ChatterEventEntity entity : entities) {
			if (keys.contains(entity.getEventKey())) {
				keysForRemove.add(entity.getEventKey());
				entitiesForRemove.add(entity);
			} else {
				keys.add(entity.getEventKey());
			}
		}

		if (keysForRemove.size() > 0) {
			logger.warn("Found duplicated entities: " + keysForRemove);
		}

		// Deletion waits until the scan ends, so every row in the set already has an earlier kept
		// row with the same key.
		for (ChatterEventEntity entity : entitiesForRemove) {
			logger.info("Removing entity: " + entity.getEventKey());
			ao.delete(entity);
		}

	}

	/**
	 * Same keep-first rule on report id; the kept row is whichever came first from find, not the
	 * one with the latest last update date.
	 */
	private void cleanReportDataEntityDuplicates(ActiveObjects ao) {
		ReportDataEntity [] entities = ao.find(ReportDataEntity.class);
		if (entities == null || entities.length <= 0){
			return;
		}
		logger.info("Looking for corrupted data on ReportDataEntity before migration");
		Set<String>keys = new HashSet<String>();
		Set<String>keysForRemove = new HashSet<String>();
		Set<ReportDataEntity>entitiesForRemove = new HashSet<ReportDataEntity>();
		for (ReportDataEntity entity : entities) {
			if (keys.contains(entity.getReportId())) {
				keysForRemove.add(entity.getReportId());
				entitiesForRemove.add(entity);
			} else {
				keys.add(entity.getReportId());
			}
		}

		if (keysForRemove.size() > 0) {
			logger.warn("Found duplicated entities: " + keysForRemove);
		}

		for (ReportDataEntity entity : entitiesForRemove) {
			logger.info("Removing entity: " + entity.getReportId());
			ao.delete(entity);
		}

	}

	/**
	 * Deduplicates by concept name and, unlike the other cleanups, also records the kept concept
	 * for each name in kept.
	 */
	private void cleanSalesforceConceptEntityDuplicates(ActiveObjects ao) {
		SalesforceConcept [] entities = ao.find(SalesforceConcept.class);
		if (entities == null || entities.length <= 0){
			return;
		}
		logger.info("Looking for corrupted data on SalesforceConceptEntity before migration");
		Set<String>keys = new HashSet<String>();
		Set<String>keysForRemove = new HashSet<String>();
		Set<SalesforceConcept>entitiesForRemove = new HashSet<SalesforceConcept>();
		Map<String, SalesforceConcept> kept = new HashMap<String, SalesforceConcept>();
		for (SalesforceConcept entity : entities) {
			if (keys.contains(entity.getConceptName())) {
				keysForRemove.add(entity.getConceptName());
				entitiesForRemove.add(entity);
			} else {
				keys.add(entity.getConceptName());
				kept.put(entity.getConceptName(), entity);
			}
		}

		if (keysForRemove.size() > 0) {
			logger.warn("Found duplicated entities: " + keysForRemove);
		}

		for (SalesforceConcept entity : entitiesForRemove) {
			logger.info("Removing entity: " + entity.getConceptName());
			// Records of the copy move to the kept concept first, so none is left pointing at a deleted row.
			for (SalesforceEntity record : entity.getSalesforceEntities()) {
				// kept.get never returns null here, because a name reaches entitiesForRemove only
				// after the first concept with it was put into kept.
				record.setType(kept.get(entity.getConceptName()));
				// Active Objects setters are not written to the database until save, so without it
				// the row would still reference the concept deleted below.
				record.save();
			}
			ao.delete(entity);
		}

	}

	/**
	 * Keeps one context per concept name, the first one find returns.
	 */
	private void cleanSalesforceContextEntityDuplicates(ActiveObjects ao) {
		SalesforceContext [] entities = ao.find(SalesforceContext.class);
		if (entities == null || entities.length <= 0){
			return;
		}
		logger.info("Looking for corrupted data on SalesforceContextEntity before migration");
		Set<String>keys = new HashSet<String>();
		Set<String>keysForRemove = new HashSet<String>();
		Set<SalesforceContext>entitiesForRemove = new HashSet<SalesforceContext>();
		for (SalesforceContext entity : entities) {
			if (keys.contains(entity.getSalesforceConceptName())) {
				keysForRemove.add(entity.getSalesforceConceptName());
				entitiesForRemove.add(entity);
			} else {
				keys.add(entity.getSalesforceConceptName());
			}
		}

		if (keysForRemove.size() > 0) {
			logger.warn("Found duplicated entities: " + keysForRemove);
		}

		for (SalesforceContext entity : entitiesForRemove) {
			logger.info("Removing entity: " + entity.getSalesforceConceptName());
			ao.delete(entity);
		}

	}

	/**
	 * Duplicates are judged by Salesforce id alone, so two rows with the same id under different
	 * concepts still count as duplicates.
	 */
	private void cleanSalesforceEntityDuplicates(ActiveObjects ao) {
		SalesforceEntity [] entities = ao.find(SalesforceEntity.class);
		if (entities == null || entities.length <= 0){
			return;
		}
		logger.info("Looking for corrupted data on SalesforceEntity before migration");
		Set<String>keys = new HashSet<String>();
		Set<String>keysForRemove = new HashSet<String>();
		Set<SalesforceEntity>entitiesForRemove = new HashSet<SalesforceEntity>();
		for (SalesforceEntity entity : entities) {
			if (keys.contains(entity.getSalesforceId())) {
				keysForRemove.add(entity.getSalesforceId());
				entitiesForRemove.add(entity);
			} else {
				keys.add(entity.getSalesforceId());
			}
		}

		if (keysForRemove.size() > 0) {
			logger.warn("Found duplicated entities: " + keysForRemove);
		}

		for (SalesforceEntity entity : entitiesForRemove) {
			logger.info("Removing entity: " + entity.getSalesforceId());
			ao.delete(entity);
		}

	}
}
