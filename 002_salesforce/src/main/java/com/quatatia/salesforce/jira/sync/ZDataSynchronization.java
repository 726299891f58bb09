/*
 * Synchronizes locally stored Salesforce entity JSON with fresh field values fetched from
 * Salesforce, and reports progress through the shared process service. synchronizeDataUsingThread
 * starts one background task. That task may first delete entities no issue refers to, then runs
 * synchronizeSFData. synchronizeSFData walks each selected concept and picks the properties to
 * fetch: every metadata field, or only the pending SfConceptDiff rows. It then streams the
 * concept's entities, queries Salesforce in batches of QUERY_LIMIT ids and passes each page of
 * records to updateEntityValuesByConcept, which merges and stores the values. The outcome lives in
 * the fields correct and message and in the per-concept maps, while the total count, the current
 * count and the latest process value are kept in zAppProperties.
 */
package com.quatatia.salesforce.jira.sync;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.SfConceptDiff;
import com.quatatia.salesforce.ao.SfConceptDiffService;
import com.quatatia.salesforce.jira.backup.ZBackupManager;
import com.quatatia.salesforce.jira.exceptions.ZCustomFieldsServiceException;
import com.quatatia.salesforce.jira.service.SalesforceJiraIssuePropertyService;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.metadata.SFConceptFieldMetadata;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.SalesforceService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDataSynchronization {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private SalesforceConceptService sfConceptService;
	private SalesforceEntityService entityService;
	private IssueSalesforceService issueSalesforceService;
	private SfConceptDiffService sfConceptDiffService;
	private SalesforceService salesforceService;
	/**
	 * Concept name to the number of stored entities of that concept, filled only for concepts that
	 * still have SfConceptDiff rows; countEntitiesAndPropertiesToUpdate rebuilds it.
	 */
	private Map<String, Integer> entitiesToUpdate;
	/**
	 * Concept name to a comma-separated list of its pending SfConceptDiff property names, rebuilt
	 * together with entitiesToUpdate.
	 */
	private Map<String, String> propertiesToUpdate;
	/**
	 * Concept name to the number of entities actually updated in the current run, incremented by
	 * addEntityToUpdatedCount.
	 */
	private Map<String, Integer> entitiesUpdated;
	private ZSharedProcessService sharedProcessService;
	private ZBackupManager zBackupManager;
	private SalesforceMetadataManager salesforceMetadataManager;

	/**
	 * Maximum number of entity ids sent in one Salesforce query; it is public and not final, so it
	 * can be changed at runtime.
	 */
	public static int QUERY_LIMIT = 500;
	public static String DEFAULT_CONCEPT = "Case";

	/**
	 * Working counters for the current run; each change is copied into zAppProperties through the
	 * setters, and the getters read from there, not from these fields.
	 */
	public int totalNumberToUpdate,numberOfUpdatedEntities;
	private final String ALL_CONCEPTS = "all";
	/**
	 * Overall outcome of the latest run, written by both the background task and
	 * updateEntityValuesByConcept, and reset by initStaticVariables.
	 */
	private boolean correct = true;
	private String message;
	/**
	 * Concept name to a JSON array of the property names found inaccessible during the run;
	 * getAccessibleFieldsFromList appends to it on every call.
	 */
	public JSONObject jsonNonAccessibleFields;
	private ZAppProperties zAppProperties;
	private SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService;
	private final ZCustomFieldService zCustomFieldService;
	private final JiraUtils jiraUtils;
	/**
	 * User passed to the issue property bulk update after each entity update; it must be set
	 * through setLoggedInUser before a run, and it is null otherwise.
	 */
	private ApplicationUser loggedInUser;

	public ZDataSynchronization(SalesforceConceptService sfConceptService, SfConceptDiffService sfConceptDiffService, SalesforceEntityService entityService, IssueSalesforceService issueSalesforceService
			, SalesforceService salesforceService, ZBackupManager zBackupManager, SalesforceMetadataManager salesforceMetadataManager, ZSharedProcessService sharedProcessService,
								ZAppProperties zAppProperties, SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService,
								ZCustomFieldService zCustomFieldService, JiraUtils jiraUtils){
		this.sfConceptService = sfConceptService;
		this.sfConceptDiffService = sfConceptDiffService;
		this.entityService = entityService;
		this.issueSalesforceService = issueSalesforceService;
		this.salesforceService = salesforceService;
		this.zBackupManager = zBackupManager;
		this.salesforceMetadataManager = salesforceMetadataManager;
		this.sharedProcessService = sharedProcessService;
		this.zAppProperties = zAppProperties;
		this.salesforceJiraIssuePropertyService = salesforceJiraIssuePropertyService;
		this.zCustomFieldService = zCustomFieldService;
		this.jiraUtils = jiraUtils;
		// Ensures the maps and the JSON holder exist before any getter or count method is called.
		initStaticVariables();
	}

	/**
	 * Resets per-run state by replacing the maps and the JSON holder with new empty instances, so
	 * references handed out earlier by the getters no longer see later changes.
	 */
	private void initStaticVariables(){
		entitiesToUpdate = new HashMap<String, Integer>();
		propertiesToUpdate = new HashMap<String, String>();
		entitiesUpdated = new HashMap<String, Integer>();
		correct = true;
		message = null;
		this.jsonNonAccessibleFields = new JSONObject();
	}


	/**
	 * Returns after about three seconds while the work continues on its own thread. allData
	 * fetches every metadata field instead of only the pending diff properties, selectedConcept
	 * limits the run to one concept ("all", null or empty means every concept), and
	 * filteredEntitiesId limits which entity ids are queried.
	 */
	public void synchronizeDataUsingThread(final boolean allData, final String selectedConcept, final Map<String,String> filteredEntitiesId){

		setLatestProcess(-1);
		sharedProcessService.start(ProcessType.SYNC);	
		// The task does its own process bookkeeping, so the FutureTask result is always null and
		// is never read.
		FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>(){
			@Override
			public String call() throws Exception {

				try {
					log.info("Starting Salesforce Data Synchronization...");
					sharedProcessService.start(ProcessType.SYNC);	
					try{
						long start = System.currentTimeMillis();
						// Deleting Unrelated issue Entities
						if(allData)
							deleteNonRelatedIssuesEntities();
						// Any exception thrown here is caught below and turns the run into a
						// failure with a generic message.
						synchronizeSFData(allData,selectedConcept,filteredEntitiesId);
						
						log.info("Data Synchronized in: " + zBackupManager.formatInterval(System.currentTimeMillis() - start));
						// A run that updated something and kept correct true gets the success
						// message here; a failure message set during the run stays in place
						// because correct is then false.
						if(!entitiesUpdated.isEmpty() && correct)
							message = "Successful synchronization";
						// Pending entities existed but none was updated, so the run reports
						// failure and returns early; the finally block below still releases the
						// processes and recounts.
						if (entitiesUpdated.isEmpty() && !entitiesToUpdate.isEmpty()){
							correct = false;
							message = "Could not synchronize any entity. Is Salesforce Authentication configured properly?";
							sharedProcessService.finish(ProcessType.SYNC);
							setLatestProcess(1);
							sharedProcessService.setState(getLatestProcess(), 4);
							sharedProcessService.setMessage(getLatestProcess(), message);
							sharedProcessService.release(getLatestProcess());
							sharedProcessService.setRunningProcess(false);
							return null;
						}
						if (correct) {
							log.info("Initial Total Number of Entities: " + getTotalNumberToUpdate() + "\nNumber of Updated Entities: " + getNumberOfUpdatedEntities());
							// Fewer updated than estimated is only logged, because entities
							// missing from Salesforce or unreadable there are not counted as
							// updated.
							if (getNumberOfUpdatedEntities() < getTotalNumberToUpdate())
								log.info("Some captured entities do not exist or are not accessible in Salesforce.");
							if (message == null)
								message = "Successful synchronization";
						}
						
					}catch (Exception e) {
						log.error("Error synchronizing salesforce data. " + e.getMessage());
						message = "Data synchronization failed.";
						correct = false;
						e.printStackTrace();
					}
					sharedProcessService.finish(ProcessType.SYNC);	
					setLatestProcess(1);	
					if(correct){
						// Progress values are published only when positive, so a zero total or
						// zero count leaves the shared process values untouched.
						sharedProcessService.setState(getLatestProcess(), 3);
						sharedProcessService.setMessage(getLatestProcess(), message);
						if(getTotalNumberToUpdate() > 0)
							sharedProcessService.setTotalNumber(getLatestProcess(), getTotalNumberToUpdate());
						if(getNumberOfUpdatedEntities() > 0)
							sharedProcessService.setCurrentNumber(getLatestProcess(), getNumberOfUpdatedEntities());
					}
					// With nothing to update, the latest process value goes back to -1, overriding
					// the value set just above.
					if(getTotalNumberToUpdate() == 0){
						setLatestProcess(-1);
					}
					message=null;
				}finally {
					// Releases three process types and clears the running flag whatever the
					// outcome, so a failed sync does not leave them held.
					sharedProcessService.release(ProcessType.EXPORT);
					sharedProcessService.release(ProcessType.SYNC);	
					sharedProcessService.release(ProcessType.IMPORT_XML);
					sharedProcessService.setRunningProcess(false);
					// Recounting after the run makes entitiesToUpdate and propertiesToUpdate show
					// only the diffs still pending, such as properties skipped as inaccessible.
					countEntitiesAndPropertiesToUpdate();
				}
				return null;
			}
		});
		// A one-thread pool runs the task; shutdown lets the already submitted task finish and
		// then lets the thread end, so no executor is kept.
		ExecutorService executor = Executors.newFixedThreadPool(1); 
		try{
			executor.execute(futureTask);
		}finally {
			executor.shutdown();
		}
		try {
			// The caller waits three seconds; a short sync is usually finished by then, and a
			// longer one still has the progress values published below.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// If the sync is still running after the wait, the current total and count from
		// zAppProperties are pushed to the process service.
		if (sharedProcessService.isActive(ProcessType.SYNC)){
			setLatestProcess(1);
			setTotalAndCurrentValues(getTotalNumberToUpdate(), getNumberOfUpdatedEntities(), getLatestProcess());
		}

		if (sharedProcessService.isActive(ProcessType.IMPORT_CSV)){
			setLatestProcess(13);
		}
	}


	/**
	 * Must run with no other synchronization active, since it resets the shared maps, counters and
	 * outcome fields. A failure stops the whole method, so concepts after the failing one are not
	 * processed in that run.
	 */
	protected void synchronizeSFData(boolean allData, String selectedConcept, Map<String,String> filteredEntitiesId) throws JSONException {		
		initStaticVariables();

		// Fills entitiesToUpdate from the pending diff rows; diff mode then sums those counts to
		// get its estimated total.
		countEntitiesAndPropertiesToUpdate();
		numberOfUpdatedEntities = 0;
		totalNumberToUpdate = 0;
		// Clears the stored total and current count so that progress from an earlier run is not
		// shown.
		setTotalNumberToUpdate(totalNumberToUpdate);
		setNumberOfUpdatedEntities(numberOfUpdatedEntities);
		if(allData){
			int total;
			// Estimated total: the size of the id filter if one is given, otherwise the count of
			// all entities or of the one selected concept; for example, a filter of 30 ids gives
			// 30 whatever the concept.
			if(filteredEntitiesId != null && !filteredEntitiesId.isEmpty())
				total = filteredEntitiesId.size();
			else if(StringUtils.isBlank(selectedConcept) || selectedConcept.equals(ALL_CONCEPTS))
				total = entityService.count();
			else
				total = entityService.countByConcept(sfConceptService.find(selectedConcept));

			setTotalNumberToUpdate(total);
			log.info("Properties to sync: ALL");
			log.info("Estimated number of entities to update: " + getTotalNumberToUpdate());
		}else{
			// Diff mode sums the entity counts of the concepts with pending diffs, for example
			// Case 120 plus Account 5 gives 125.
			for(Map.Entry<String, Integer> entry : entitiesToUpdate.entrySet()){
				totalNumberToUpdate = totalNumberToUpdate + entry.getValue().intValue();
				setTotalNumberToUpdate(totalNumberToUpdate);
			}
			log.info("Properties to sync by concept: " + propertiesToUpdate);
			log.info("Estimated number of entities to update by concept: " + entitiesToUpdate);
		}
		Map<String,JSONObject> conceptsProperties = new HashMap<String,JSONObject>();
		// Metadata fields are loaded only in allData mode; diff mode takes its properties from the
		// SfConceptDiff rows instead.
		if(allData)
			conceptsProperties = getAllConceptProperties();

		for(final SalesforceConcept concept: buildConceptsList(selectedConcept)){
			final String conceptName = concept.getConceptName();
			final String propertiesStrAnonymousClass;
			String propertiesStr = "";
			String entitiesStr = "";
			final List<String> properties = new ArrayList<String>();
			Collection<SfConceptDiff> sfConceptDiffCollection = null;

			if(allData){
				JSONObject propertiesJSON = conceptsProperties.get(conceptName);
				if(propertiesJSON != null){
					Iterator<String> iterator = propertiesJSON.keys();
					String property;
					String mandatoryField = "";
					while (iterator.hasNext()) {
						property = iterator.next();
						// The "mandatoryField" key is not a Salesforce field and is never
						// requested.
						if(!property.equals("mandatoryField") && !property.equals(mandatoryField)){
							properties.add(property);
							propertiesStr = propertiesStr + " " + property;
						}
					}
				}
			}else{
				sfConceptDiffCollection = sfConceptDiffService.findByConceptName(conceptName);
				for(SfConceptDiff property : sfConceptDiffCollection){
					propertiesStr = propertiesStr + " " + property.getPropertyName();
					properties.add(property.getPropertyName());
				}
			}

			// A concept without properties to fetch is skipped entirely, and its diff rows are
			// left untouched.
			if(!properties.isEmpty()){
				// "Id" is appended so every record carries it for matching against stored
				// entities. It is skipped again when values are copied.
				properties.add("Id");
				// Process properties not accessible
				final Set<String> nonAccessibleProperties = new HashSet<String>();
				// Shared with the stream callback; once false, the remaining rows are ignored and
				// the method returns after the stream.
				final AtomicBoolean successful = new AtomicBoolean(true);
				// Set when at least one page of records came back, which is one of the conditions
				// for clearing the concept's diff rows.
				final AtomicBoolean existsDataToUpdate = new AtomicBoolean(false);

				propertiesStrAnonymousClass = propertiesStr;

				final Set<String> relatedProperties = getRelatedProperties(conceptName);
				final List<String> entitiesIds = new ArrayList<>();
				// Ids queried but not yet returned by Salesforce; updateEntityValuesByConcept
				// removes each returned id, and what is left is marked for deletion.
				final Collection<String> inaccessiblesIds = new ArrayList<>();
				entityService.streamAllByConcept(concept, new EntityStreamCallback<SalesforceEntity, Integer>() {

					// Debug-only list of ids for the current batch, cleared together with
					// entitiesIds.
					public String entitiesStr = "";

					@Override
					public void onRowRead(SalesforceEntity entity) {
						if(!successful.get())
							return;//Already had a error previous,
						final String propertiesStr = propertiesStrAnonymousClass;
						String entityId = entity.getSalesforceId();
						// A null map means no filter; a non-null map keeps only the ids that are
						// its keys, so an empty map keeps none.
						if(filteredEntitiesId != null){ //at least a filter was specified
							String filteredEntityId = filteredEntitiesId.get(entityId);
							if(filteredEntityId != null){//this entity was in the filtered list of ides.
								entitiesIds.add(entityId);
								entitiesStr = entitiesStr + " " + entityId;
							}
						}else{
							entitiesIds.add(entityId);
							entitiesStr = entitiesStr + " " + entityId;
						}
						// Ids are queried in batches of QUERY_LIMIT inside the stream. For
						// example, 1,201 matching entities give two batches of 500 here and a last
						// batch of 201 after the stream.
						if(entitiesIds.size() == QUERY_LIMIT){
							//Set aside all ides For posible removal if they can not be access
							inaccessiblesIds.addAll(entitiesIds);

							if(log.isDebugEnabled()){
								log.debug("ConceptName: " + conceptName + "\nPropertiesToAdd: " + propertiesStr + "\nEntitiesIds: " + entitiesStr);
							}
							// Recomputed for each batch, so the inaccessible property names are
							// appended to jsonNonAccessibleFields again for every batch.
							List<String> validProperties = getAccessibleFieldsFromList(properties, conceptName, nonAccessibleProperties, jsonNonAccessibleFields);

							JSONObject jsonData = salesforceService.getSFConceptData(validProperties, entitiesIds, conceptName);
							boolean nextRecordsUrl = false;
							// Salesforce may split a query result into pages; the loop follows
							// nextRecordsUrl until a page has none.
							do{
								JSONArray results = getJSONArrayValue("records", jsonData);
								if(results == null){
									successful.set(false);
									correct = false;
									log.error("Error trying to update some values. Query didn't return results." );
									message = "Failed Synchronization: Is Salesforce Authentication configured properly?";
									// This return only leaves onRowRead for the current row. Later
									// rows are skipped by the check of successful, and the method
									// itself stops after the stream.
									return;
								}
								// The non-short-circuit & means the update always runs, and any
								// failure in one page leaves successful false for the rest of the
								// run.
								successful.set(successful.get() & updateEntityValuesByConcept(validProperties, conceptName, results, relatedProperties, allData,inaccessiblesIds));
								existsDataToUpdate.set(true);

								if (jsonData.has("nextRecordsUrl") && !jsonData.isNull("nextRecordsUrl")){
									nextRecordsUrl = true;
									try{
										log.debug("Reading next records page from: '" +jsonData.getString("nextRecordsUrl") +"'");
										jsonData = salesforceService.getNextSFConceptData(conceptName, jsonData.getString("nextRecordsUrl"));
									}catch(Exception ex) {
										// Clearing the flag before returning keeps a failed page
										// fetch from being retried endlessly.
										nextRecordsUrl = false; //avoid to enter on a infinite loop;
										//Fail using next records url
										successful.set(false);
										correct = false;
										log.error("Error trying to update some values. Failed retrieve next records page." , ex);
										message = "Failed Synchronization: It was not possible read next records page on SOQL query";
										return;
									}
								}else{
									nextRecordsUrl = false;
								}

							}while(nextRecordsUrl);
							
							// Ids from this batch that Salesforce did not return are marked for
							// deletion, but only when the batch succeeded, so a failed query does
							// not mark accessible entities.
							if(successful.get() && inaccessiblesIds != null && !inaccessiblesIds.isEmpty()) {
								for(String toBeDeleted : inaccessiblesIds) {
									entityService.toBeDeleted(toBeDeleted); //delete them outside this loop
								}
								inaccessiblesIds.clear();
							}
							entitiesIds.clear();
							entitiesStr = "";
						}
					}
				});

				// A failure inside the stream ends the whole method here, skipping the remaining
				// concepts and leaving their diff rows in place.
				if(!successful.get())
					return;

				if(log.isDebugEnabled()){
					for(String entityId : entitiesIds){
						entitiesStr = entitiesStr + " " + entityId;
					}
				}

				// Handles the last partial batch after the stream; with 1,201 ids this queries the
				// final 201.
				if(entitiesIds.size() > 0){
					//Set aside all ides For posible removal if they can not be access
					inaccessiblesIds.addAll(entitiesIds);
					
					if(log.isDebugEnabled()){
						log.debug("ConceptName: " + conceptName + "\nPropertiesToAdd: " + propertiesStr + "\nEntitiesIds: " + entitiesStr);
					}
					List<String> validProperties = getAccessibleFieldsFromList(properties, conceptName, nonAccessibleProperties, jsonNonAccessibleFields);
					JSONObject jsonData = salesforceService.getSFConceptData(validProperties, entitiesIds, conceptName);
					boolean nextRecordsUrl = false;
					do{
						JSONArray results = getJSONArrayValue("records", jsonData);
						if(results == null){
							successful.set(false);
							correct = false;
							log.error("Error trying to update some values. Query didn't return results." );
							message = "Failed Synchronization: Is Salesforce Authentication configured properly?";
							// This return ends the whole method, not just this concept, unlike the
							// return inside the callback.
							return;
						}
						successful.set(successful.get() & updateEntityValuesByConcept(validProperties, conceptName, results, relatedProperties, allData, inaccessiblesIds));
						existsDataToUpdate.set(true);

						if (jsonData.has("nextRecordsUrl") && !jsonData.isNull("nextRecordsUrl")){
							nextRecordsUrl = true;
							try{
								log.debug("Reading next records Page from: '" +jsonData.getString("nextRecordsUrl") + "'");
								jsonData = salesforceService.getNextSFConceptData(conceptName, jsonData.getString("nextRecordsUrl"));
							}catch(Exception ex) {
								nextRecordsUrl = false; //avoid to enter on a infinite loop;
								//Fail using next records url
								successful.set(false);
								correct = false;
								log.error("Error trying to update some values. Failed retrieve next records page." , ex);
								message = "Failed Synchronization: It was not possible read next records page on SOQL query";
								return;
							}
						}else{
							nextRecordsUrl = false;
						}

					}while(nextRecordsUrl);
				}

				// Marks the ids of the last batch that Salesforce did not return, under the same
				// success rule as inside the stream.
				if(successful.get() && inaccessiblesIds != null && !inaccessiblesIds.isEmpty()) {
					for(String toBeDeleted : inaccessiblesIds) {
						entityService.toBeDeleted(toBeDeleted); //delete them outside this loop
					}
					inaccessiblesIds.clear();
				}
				if(log.isDebugEnabled()){
					log.debug("Current number of updated entities: " + getNumberOfUpdatedEntities());
				}
				
				// Number of entities counted for this concept at the start; a concept with no
				// count gets 0.
				int conceptEntitiesToUpdadeCount = entitiesToUpdate != null
						&& entitiesToUpdate.containsKey(conceptName) ? entitiesToUpdate.get(conceptName) : 0;
				
				// Diff rows are cleared only after a successful concept that either returned data
				// or had no entities to update, so a failed concept keeps its diffs for the next
				// run.
				if((successful.get() && existsDataToUpdate.get())
						|| (successful.get() && conceptEntitiesToUpdadeCount == 0)){
					if(allData){
						// In allData mode this also removes any diff rows named like the appended
						// "Id" entry.
						for(String propertyName : properties){
							sfConceptDiffService.remove(conceptName, propertyName);
						}	
					}else{
						// Exclude properties not accessible to avoid update its sf concept diff table on database
						String propertyName;
						for (SfConceptDiff property: sfConceptDiffCollection){
							propertyName = property.getPropertyName();
							// Remove property from table sf concept diff if it is accessible
							if(propertyName != null && !nonAccessibleProperties.contains(propertyName.toLowerCase())){
								sfConceptDiffService.remove(property.getConceptName(), propertyName);
							}
						}	
					}
				}
			}
		}
	}

	/**
	 * Removes from the cache all Entities that are not related to any issue.
	 * Iterates over AO table.
	 */
	public void deleteNonRelatedIssuesEntities() throws Exception{

		// Runs before allData synchronization, so entities without issues are not queried from
		// Salesforce.
		final  long start = System.currentTimeMillis();
		log.info("Starting clean up of entities without related issues...\n Iterating over: " +entityService.count() + " entities.");

		final AtomicInteger deletedCount = new AtomicInteger(0);

		EntityStreamCallback<SalesforceEntity, Integer> callback = new EntityStreamCallback<SalesforceEntity,Integer>() {
			@Override
			public void onRowRead(SalesforceEntity entity) {
				Collection<String> issues =  issueSalesforceService.getRelatedIssueKeys(entity.getSalesforceId());
				// A null result keeps the entity, because only an empty collection means that no
				// issue refers to it.
				if(issues != null) {
					if(issues.isEmpty()) {
						entityService.delete(entity.getSalesforceId());
						deletedCount.incrementAndGet();
					}
				}
			}
		};
		entityService.streamAll(callback);

		log.info("Finished clean up of entities without related issues in: " + zBackupManager.formatInterval(System.currentTimeMillis() - start) + " deleted: " + deletedCount.get() + " entities.");
	}

	/**
	 * An unknown concept name gives an empty list, so synchronizeSFData then processes nothing.
	 */
	public List<SalesforceConcept> buildConceptsList(String selectedConcept){
		List<SalesforceConcept> conceptsList = new ArrayList<SalesforceConcept>();
		if(StringUtils.isEmpty(selectedConcept) || selectedConcept.equals(ALL_CONCEPTS)){
			for (SalesforceConcept concept: sfConceptService.listAll()){
				conceptsList.add(concept);
			}
		}else{
			SalesforceConcept concept = sfConceptService.find(selectedConcept);
			if(concept != null){
				conceptsList.add(concept);
			}

		}
		return conceptsList;
	}

	/**
	 * Returns null when the key is missing or is not an array; synchronizeSFData treats that as a
	 * failed query.
	 */
	public JSONArray getJSONArrayValue(String key, JSONObject jsonObject){
		JSONArray array;
		try {
			array = jsonObject.getJSONArray(key);
		} catch (JSONException e) {
			return null;
		}
		return array;
	}

	/**
	 * Merges each Salesforce record into the stored entity with the same id and saves it. It
	 * returns false after the first record whose update throws; records before it stay saved, and
	 * the remaining records of the page are skipped. Ids of returned records are removed from
	 * inaccessiblesIds.
	 */
	public boolean updateEntityValuesByConcept(List<String> properties, String conceptName, JSONArray jsonNewData, Set<String> relatedProperties, boolean allData,
											   Collection<String> inaccessiblesIds){

		boolean atLeastOneZCustomFieldMapped = true;
		try {
			// If the mapped custom fields cannot be read, the flag stays true, so re-index checks
			// still run.
			atLeastOneZCustomFieldMapped = !zCustomFieldService.getSalesforceFieldCustomFieldsWithSettings(false).isEmpty();
		} catch (ZCustomFieldsServiceException zCustomFieldsServiceException) {
			log.warn("Could not retrieve ZCustom Fields with settings", zCustomFieldsServiceException);
		}

		Set<String> relatedIssueKeysToBeReIndexed = new HashSet<>();
		JSONObject jsonDataResult;
		JSONObject jsonEntity;
		boolean successful = true;
		for(int i = 0 ; i < jsonNewData.length() ; i++){
			jsonDataResult = jsonNewData.optJSONObject(i);
			if (jsonDataResult != null){
				if(log.isDebugEnabled())
					log.debug("JSONDataResult: " + jsonDataResult.toString());
				try {
					String salesforceId = jsonDataResult.getString("Id");
					if(salesforceId != null){
						// Returned by Salesforce, so the entity is accessible
						if(inaccessiblesIds.contains(salesforceId)) {
							inaccessiblesIds.remove(salesforceId);
						}
						// Some data returned using this library has different case: "case" instead of "Case". To avoid this issue it is necessary a processed JSONObject
						JSONObject jsonDataResultLowerCase = getProcessedJSONObjectLowerCaseKeys(jsonDataResult);	
						SalesforceEntity[] entities = entityService.findAll(salesforceId);
						// Only the first entity found for the id is updated.
						SalesforceEntity entity = entities != null && entities.length > 0 ? entities[0]:null;
						if(entity != null){
							jsonEntity = new JSONObject(entity.getJsonContent());
							if(log.isDebugEnabled())
								log.debug("ID: " + salesforceId +" CURRENT JSONENTITY: " + jsonEntity.toString());
							String value;
							String entityValueField = entity.getValue();
							if(jsonEntity != null){
								// The stored "casenumber" value, when present, becomes the
								// entity's value, replacing the one on the entity row.
								entityValueField = jsonEntity.optString("casenumber", entityValueField);
							}

							for(String keyOrig : properties){
								String key = keyOrig;
								if(!key.equalsIgnoreCase("id")){
									// Each property is matched by its exact name first, then by
									// its lowercase name, for example "Status" against a record
									// key "status".
									if(jsonDataResult.has(key) || jsonDataResultLowerCase.has(key.toLowerCase())){
										value = jsonDataResult.optString(key);
										if (value == null || value.equals("null")){
											value = jsonDataResultLowerCase.getString(key.toLowerCase());
										}
										if(jsonDataResult.has(key)){
											// The exact-name value keeps the original key, while a
											// lowercase match is stored under the lowercase key.
											jsonEntity.put(key, jsonDataResult.get(key));
										} else if(jsonDataResultLowerCase.has(key.toLowerCase())){
											jsonEntity.put(key.toLowerCase(), jsonDataResultLowerCase.get(key.toLowerCase()));
										}
									}
								}
							}

							// For the default concept in allData mode, keys outside the shared
							// fields are dropped after merging, so the stored JSON holds only the
							// related properties and a few fixed keys.
							if(conceptName.equals(DEFAULT_CONCEPT) && allData)
								removeUnusedProperties(jsonEntity,relatedProperties);

							if(log.isDebugEnabled())
								log.debug("UPDATED JSONENTITY: " + jsonEntity.toString());

							//Find related issues that may need to be re-indexed
							if(zCustomFieldService.isReIndexIssuesOnLinkUpdateUnlink() && atLeastOneZCustomFieldMapped) {
								// This must run before the update below so that the changed
								// fields are computed against the stored content rather than the
								// content being written.
								addIssueKeysToReIndexSetOnlyIfRequired(salesforceId, conceptName, jsonDataResult.toString(), relatedIssueKeysToBeReIndexed);
							}

							// The url and type from the entity row are written back unchanged;
							// only the value and the JSON content change.
							entityService.update(entity.getSalesforceId(), entityValueField, entity.getUrl(),entity.getType(),jsonEntity.toString());
							try {
								if (salesforceJiraIssuePropertyService.isStoreIssuePropertiesEnabled()) {
									// A failure here is only logged and does not make the entity
									// update fail.
									salesforceJiraIssuePropertyService.bulkUpdate(entity.getSalesforceId(),
											issueSalesforceService.getRelatedIssueKeys(entity.getSalesforceId()), loggedInUser);
								}
							} catch (Exception e) {
								log.warn("Could not update Issue Property after Update Entity on Data Synchronization", e);
							}
							addEntityToUpdatedCount(entity);
							// Each successful update raises the stored current count, which is the
							// progress shown to callers.
							setNumberOfUpdatedEntities(++numberOfUpdatedEntities);
						}
					}
				} catch (Exception e) {
					log.error("Error trying to update some values." , e);
					message = "Failed Synchronization: Error trying to update some values.";
					correct = false;
					// The break stops the page at the first failing record, and the re-index below
					// still runs for the keys collected so far.
					successful=false;
					break;
				}
			}
		}

		//Re-index all related issues that had changes
		if(atLeastOneZCustomFieldMapped) {
			// Issues are re-indexed once per page rather than once per entity, since the keys are
			// gathered in a set.
			jiraUtils.reIndexIssuesOnlyIfEnabled(relatedIssueKeysToBeReIndexed.toArray(new String[relatedIssueKeysToBeReIndexed.size()]));
		}

		return successful;
	}

	/**
	 * Removes from json every key that is neither a related property nor one of the fixed keys.
	 * For example, keys Id, Subject, Foo and casenumber with related properties {Subject} leave
	 * Id, Subject and casenumber.
	 */
	public void removeUnusedProperties(JSONObject json, Set<String> relatedProperties){
		List<String> untouchablesProperties = new ArrayList<String>();
		untouchablesProperties.add("attributes");
		untouchablesProperties.add("_URL_");
		untouchablesProperties.add("concept");
		untouchablesProperties.add("casenumber");
		untouchablesProperties.add("ID");
		untouchablesProperties.add("Id");

		List<String> propertiesToBeRemoved = new ArrayList<String>();

		// Keys are collected first and removed after the loop, so the iterator does not run over a
		// changing object.
		Iterator<String> itProperties = json.keys();
		while(itProperties.hasNext()){
			String property = itProperties.next();
			if(!relatedProperties.contains(property) && !untouchablesProperties.contains(property)){
				propertiesToBeRemoved.add(property);
			}		
		}

		if(!propertiesToBeRemoved.isEmpty()){
			log.debug("following Unused Properties will be removed: " + propertiesToBeRemoved);
		}

		for(String property: propertiesToBeRemoved){
			json.remove(property);
		}

	}

	/**
	 * Returns the names of the concept's shared fields from its metadata;
	 * updateEntityValuesByConcept uses them to decide which keys survive removeUnusedProperties.
	 */
	public Set<String> getRelatedProperties(String concept){

		SFConceptMetadata metadata = salesforceMetadataManager.getConceptMetadata(concept);
		List<SFConceptSharedField> sfields = metadata.getSharedFields();
		Set<String> visibleProperties = new HashSet<>();
		for(SFConceptSharedField field: sfields){
			visibleProperties.add(field.getName());
		}
		log.debug("Related Properties for 'Case' Concept -> " + visibleProperties);
		return visibleProperties;
	}

	/**
	 * Copies obj with every key lowercased; when two keys differ only in case, the one read last
	 * wins. A null input gives an empty object.
	 */
	private JSONObject getProcessedJSONObjectLowerCaseKeys(JSONObject obj){
		JSONObject newObj = new JSONObject();
		@SuppressWarnings("unchecked")
		Iterator<String> keys;
		if (obj != null){
			keys = obj.keys();

			while(keys.hasNext()){
				String key = keys.next();
				try {
					newObj.put(key.toLowerCase(), obj.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return newObj;
	}

	/**
	 * Maps each concept name to a JSON object of field name to label from its metadata; concepts
	 * without metadata or fields are left out.
	 */
	private Map<String,JSONObject> getAllConceptProperties(){
		Map<String,JSONObject> conceptsProperties = new HashMap<String,JSONObject>();
		Collection<SalesforceConcept> allConcepts = sfConceptService.listAll();
		if(allConcepts != null){
			JSONObject properties;
			SFConceptMetadata conceptMeta;
			for(SalesforceConcept concept: allConcepts){

				conceptMeta = salesforceMetadataManager.getConceptMetadata(concept.getConceptName());
				if(conceptMeta != null && conceptMeta.getFields() != null){
					properties = new JSONObject();
					for(SFConceptFieldMetadata fieldMeta : conceptMeta.getFields().values()){
						try {
							properties.put(fieldMeta.getName(), fieldMeta.getLabel());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					conceptsProperties.put(concept.getConceptName(),properties);
				}
			}
		}

		return conceptsProperties;
	}

	/**
	 * Returns concept name to a comma-separated list of metadata fields missing from the
	 * accessible field set, for example "Foo, Bar". Concepts where all fields are accessible get
	 * no entry. The result is null when no concept's accessible fields could be loaded.
	 */
	public Map<String,String> getNonAccessibleFields(){

		Map<String,JSONObject> conceptsProperties = getAllConceptProperties();
		Map<String,String> fieldsPerConcept = new HashMap<String, String>();
		Set<String> accessibleFields;
		String propertyName;
		Iterator<String> iterator;
		JSONObject propertiesJSON;
		String properties;
		boolean first, noneAccessible = true;
		for (SalesforceConcept concept: sfConceptService.listAll()){
			String conceptName = concept.getConceptName();

			propertiesJSON = conceptsProperties.get(conceptName);
			if(propertiesJSON != null){
				iterator = propertiesJSON.keys();
			}else {
				continue;
			}
			properties = "";
			first = true;
			try {
				accessibleFields = salesforceService.getAccessibleFieldNames(conceptName, true);
				if(accessibleFields != null){
					// One loaded field set is enough for the method to return a map instead of
					// null.
					noneAccessible = false;
					while (iterator.hasNext()) {
						propertyName = iterator.next();
						// Property names are lowercased before the lookup, matching how
						// getAccessibleFieldsFromList checks the accessible set.
						if (propertyName != null && !propertyName.equals("mandatoryField") && !propertyName.equals("") && !accessibleFields.contains(propertyName.toLowerCase())) {
							if(!first)
								properties = properties + ", ";
							properties = properties + propertyName;
							first = false;
						}
					}
					if (!properties.isEmpty()) {
						fieldsPerConcept.put(conceptName, properties);
					}
				}else{
					log.error("Could not load Properties of Concept: " + conceptName);
				}
			} catch (Exception e) {
				log.error("Could not load Properties Not Accessible Table. Is Salesforce Authentication configured properly?");
				// A failure for one concept only skips that concept; the others are still checked.
				continue;
			}
		}

		if (noneAccessible)
			fieldsPerConcept = null;
		return fieldsPerConcept;
	}


	/**
	 * Keeps the requested names that appear, lowercased, in the accessible field set, and returns
	 * null when that set cannot be loaded. Rejected names go in lowercase into nonAccessible and
	 * as given into jsonNonAccessibleFields under the concept.
	 */
	public List<String> getAccessibleFieldsFromList(List<String> properties, String concept, Set<String> nonAccessible, JSONObject jsonNonAccessibleFields){
		List<String> accessibleParams;
		Set<String> accessibleFields = salesforceService.getAccessibleFieldNames(concept, true);
		if(accessibleFields != null){
			accessibleParams = new ArrayList<String>();
			for(String paramName : properties ){
				if(accessibleFields.contains(paramName.toLowerCase())){
					accessibleParams.add(paramName);
				}else{
					if(nonAccessible != null){
						nonAccessible.add(paramName.toLowerCase());
					}
					if(jsonNonAccessibleFields != null){
						try {
							JSONArray nonAccessibleJSONArray = new JSONArray();
							// Appends to the concept's existing array, so names from earlier calls
							// are kept.
							if(jsonNonAccessibleFields.has(concept)){
								nonAccessibleJSONArray = jsonNonAccessibleFields.getJSONArray(concept);
							}
							nonAccessibleJSONArray.put(paramName);
							jsonNonAccessibleFields.put(concept, nonAccessibleJSONArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					log.error("Property: " + paramName + " isn't accessible or doesn't exist in Salesforce.");
				}
			}
		}else{
			return null;
		}
		return accessibleParams;
	}

	/**
	 * Entities without a type are not counted per concept, although the total counter is still
	 * raised by the caller.
	 */
	private void addEntityToUpdatedCount(SalesforceEntity entity){
		if(entity.getType() != null){
			String concept = entity.getType().getConceptName();
			if(entitiesUpdated.containsKey(concept)){
				entitiesUpdated.put(concept, entitiesUpdated.get(concept) + 1);
			}else{
				entitiesUpdated.put(concept, 1);

			}		
		}
	} 

	/**
	 * Both maps are cleared first, so concepts whose diffs have all been removed drop out of them.
	 */
	private void countEntitiesAndPropertiesToUpdate(){
		entitiesToUpdate.clear();
		propertiesToUpdate.clear();

		for (SalesforceConcept concept: sfConceptService.listAll()){
			String conceptName = concept.getConceptName();
			Collection<SfConceptDiff> sfConceptDiffCollection = sfConceptDiffService.findByConceptName(conceptName);
			if (sfConceptDiffCollection != null && sfConceptDiffCollection.size() > 0) {
				String properties = "";
				for(SfConceptDiff conceptDiff : sfConceptDiffCollection){
					properties = properties + ", " + conceptDiff.getPropertyName();
				}
				// The list is built with a leading separator that is then removed, for example ",
				// Status, Priority" becomes "Status, Priority".
				propertiesToUpdate.put(conceptName, properties.replaceFirst(", ", ""));
				entitiesToUpdate.put(conceptName, entityService.countByConcept(concept));
			}
		}
	}

	public boolean existEntities(){
		return entityService.count() > 0;
	}

	/**
	 * True as soon as one concept has both pending diff rows and at least one stored entity; this
	 * stops at the first such concept.
	 */
	public boolean existEntitiesToUpdate(){
		for (SalesforceConcept concept: sfConceptService.listAll()){
			String conceptName = concept.getConceptName();
			Collection<SfConceptDiff> sfConceptDiffCollection = sfConceptDiffService.findByConceptName(conceptName);
			if (sfConceptDiffCollection != null && sfConceptDiffCollection.size() > 0) {
				if(entityService.countByConcept(concept) > 0){
					return true;
				}
			}	
		}
		return false;
	}

	private void addIssueKeysToReIndexSetOnlyIfRequired(String entityId, String conceptName, String entityContentAsJson, Set<String> relatedIssueKeysToBeReIndexed){
		// Compares the new content with the stored entity, which is why the caller runs this
		// before writing the update.
		Set<String> changedSfObjectFields = entityService.getChangedFields(entityId, entityContentAsJson);
		//Check if changed fields are mapped to custom fields
		try {
			if(zCustomFieldService.verifyIfAtLeastOneMappedFieldValueChanged(conceptName, changedSfObjectFields)) {
				relatedIssueKeysToBeReIndexed.addAll(issueSalesforceService.getRelatedIssueKeys(entityId));
			}
		} catch (ZCustomFieldsServiceException zCustomFieldsServiceException) {
			// When the check fails, the error is logged only at debug level and the entity's
			// issues are not added for re-indexing.
			log.debug("Could not determine if reIndex is required for issues related to Entity with id="+entityId, zCustomFieldsServiceException);
		} catch (IllegalStateException illegalStateException) {
			log.debug("Could not determine if reIndex is required for issues related to Entity with id="+entityId, illegalStateException);
		}
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the correct
	 */
	public boolean isCorrect() {
		return correct;
	}

	/**
	 * @param correct the correct to set
	 */
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	/**
	 * @return the entitiesToUpdate
	 */
	public Map<String, Integer> getEntitiesToUpdate() {
		return entitiesToUpdate;
	}

	/**
	 * @param entitiesToUpdate the entitiesToUpdate to set
	 */
	public void setEntitiesToUpdate(Map<String, Integer> entitiesToUpdate) {
		this.entitiesToUpdate = entitiesToUpdate;
	}

	/**
	 * @return the propertiesToUpdate
	 */
	public Map<String, String> getPropertiesToUpdate() {
		return propertiesToUpdate;
	}

	/**
	 * @param propertiesToUpdate the propertiesToUpdate to set
	 */
	public void setPropertiesToUpdate(Map<String, String> propertiesToUpdate) {
		this.propertiesToUpdate = propertiesToUpdate;
	}

	/**
	 * @return the entitiesUpdated
	 */
	public Map<String, Integer> getEntitiesUpdated() {
		return entitiesUpdated;
	}

	/**
	 * @param entitiesUpdated the entitiesUpdated to set
	 */
	public void setEntitiesUpdated(Map<String, Integer> entitiesUpdated) {
		this.entitiesUpdated = entitiesUpdated;
	}


	/**
	 * @return the totalNumberToUpdate
	 */
	public int getTotalNumberToUpdate() {
		// Reads the total from zAppProperties, narrowing the stored long to int.
		return (int) zAppProperties.getTotalNumberForZExporterStax().longValue();
	}

	/**
	 * @param totalNumberToUpdate the totalNumberToUpdate to set
	 */
	public void setTotalNumberToUpdate(int totalNumberToUpdate) {
		// Stores the total in zAppProperties, so progress readers see the same value the worker
		// thread wrote.
		zAppProperties.setTotalNumberForZExporterStax((long)totalNumberToUpdate);
	}

	/**
	 * @return the numberOfUpdatedEntities
	 */
	public int getNumberOfUpdatedEntities() {
		// Reads the current count from zAppProperties, narrowing the stored long to int.
		return (int) zAppProperties.getCurrentNumberForZDataSynchronization().longValue();
	}

	/**
	 * @param numberOfUpdatedEntities the numberOfUpdatedEntities to set
	 */
	public void setNumberOfUpdatedEntities(int numberOfUpdatedEntities) {
		zAppProperties.setCurrentNumberForZDataSynchronization((long)numberOfUpdatedEntities);
	}
	/**
	 * @return the latestProcess
	 */
	public int getLatestProcess() {
		// Returns -1 when no latest process value has been stored.
		Long latestProcess = zAppProperties.getLatestProcessForZDataSynchronization();
		if(latestProcess != null){
			return (int)latestProcess.longValue();
		}
		return -1;
	}

	/**
	 * @param process the latest process to set
	 */
	public void setLatestProcess(int process) {
		zAppProperties.setLatestProcessForZDataSynchronization((long)process);
	}

	/**
	 * @return the jsonNonAccessibleFields
	 */
	public JSONObject getJsonNonAccessibleFields() {
		return jsonNonAccessibleFields;
	}

	/**
	 * @param jsonNonAccessibleFields the jsonNonAccessibleFields to set
	 */
	public void setJsonNonAccessibleFields(JSONObject jsonNonAccessibleFields) {
		this.jsonNonAccessibleFields = jsonNonAccessibleFields;
	}

	/**
	 * Sets the process progress values, raising the total to the index when the index exceeds it.
	 */
	private void setTotalAndCurrentValues(int total, int index, int process){
		// Keeps the reported total at least as large as the current count; for example total 10
		// with index 12 reports 12 of 12.
		if(index > total){
			total = index;
		}
		sharedProcessService.setTotalNumber(process, total);
		sharedProcessService.setCurrentNumber(process, index);
	}

	public ApplicationUser getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(ApplicationUser loggedInUser) {
		this.loggedInUser = loggedInUser;
	}
}
