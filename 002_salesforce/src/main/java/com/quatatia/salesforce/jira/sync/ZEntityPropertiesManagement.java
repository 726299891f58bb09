/*
 * Keeps Salesforce-derived issue properties on Jira issues in step with the stored links, in a
 * background task, and reports that task's progress from shared state. Both sync and remove build
 * a task, start it on a one-thread executor, then pause the caller. Each task first takes a
 * cluster lock, then records the executing node, an in-progress flag and a process id (11 for
 * sync, 12 for removal). It then walks every issue of the given projects and stores counters and
 * state in the shared process service. The public getters read that state back by looking up the
 * latest recorded process id, so they describe whichever task ran last.
 */
package com.quatatia.salesforce.jira.sync;

import com.atlassian.beehive.compat.ClusterLock;
import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.jira.service.SalesforceJiraIssuePropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.EntityUtils;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessState;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class ZEntityPropertiesManagement {

	private final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Parameter names under which the running counts are stored in the shared process service,
	 * keyed by the latest process id.
	 */
	private String TOTAL_DELETED_PROPERTIES_PARAM = "TOTAL_DELETED_PROPERTIES";
	private String TOTAL_UPDATED_PROPERTIES_PARAM = "TOTAL_UPDATED_PROPERTIES";
	private String TOTAL_CREATED_PROPERTIES_PARAM = "TOTAL_CREATED_PROPERTIES";

	/**
	 * Milliseconds the calling thread sleeps in launchWithExecutor after handing off a task.
	 */
	private int WAIT_FOR_EXECUTOR = 3000;

	/**
	 * Both the sync task and the removal task ask for a lock with this one name, so at most one of
	 * them runs at a time across the cluster.
	 */
	private String PROCESS_IN_PROGRESS_LOCK_NAME = "com.quatatia.salesforce.process_in_progress_lock";

	private final ZAppProperties zAppProperties;
	private final IssueManager issueManager;
	private final IssueSalesforceService issueSalesforceService;
	private final SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ClusterLockServiceFactory clusterLockServiceFactory;
	private final SalesforceEntityService salesforceEntityService;

	private final ExtendedSystemInfoUtils extendedSystemInfoUtils;
	private final ZSharedProcessService sharedProcessService;

	/**
	 * All collaborators are injected and kept; only the system-info helper is built here.
	 */
	public ZEntityPropertiesManagement(ZAppProperties zAppProperties, IssueManager issueManager,
			IssueSalesforceService issueSalesforceService,
			SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService,
			JiraAuthenticationContext jiraAuthenticationContext, ClusterLockServiceFactory clusterLockServiceFactory,
			SalesforceEntityService salesforceEntityService, ZSharedProcessService sharedProcessService) {
		this.zAppProperties = zAppProperties;
		this.issueManager = issueManager;
		this.issueSalesforceService = issueSalesforceService;
		this.salesforceJiraIssuePropertyService = salesforceJiraIssuePropertyService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.clusterLockServiceFactory = clusterLockServiceFactory;
		this.salesforceEntityService = salesforceEntityService;
		// The helper is built once from the i18n helper of the authentication context present at
		// construction, and later supplies the node id and cluster membership.
		this.extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(this.jiraAuthenticationContext.getI18nHelper());
		this.sharedProcessService = sharedProcessService;
	}

	/**
	 * Returns after launchWithExecutor's fixed pause rather than after the work finishes; results
	 * are read later through the progress getters.
	 */
	public void sync(Collection<String> projectIds, boolean dispatchLinkedEvent, boolean dispatchUpdatedEvent,
			boolean dispatchUnLinkedEvent) {
		logger.debug("Starting ASync Entity Properties");
		startSynchronizationThread(projectIds, dispatchLinkedEvent, dispatchUpdatedEvent, dispatchUnLinkedEvent);
	}

	/**
	 * Like sync, this only launches the work and returns after the pause; callers poll the getters
	 * for the outcome.
	 */
	public void remove(Collection<String> projectsIds, boolean dispatchUnLinkedEvent) {
		logger.debug("Starting ASync Remove Entity Properties");
		startRemovalThread(projectsIds, dispatchUnLinkedEvent);
	}

	private void startSynchronizationThread(final Collection<String> projectIds, final boolean dispatchLinkedEvent,
			final boolean dispatchUpdatedEvent, final boolean dispatchUnLinkedEvent) {
		logger.info("Entering to startSynchronizationThread(projectIds=" + projectIds + ", dispatchLinkedEvent="
				+ dispatchLinkedEvent + ", dispatchUpdatedEvent=" + dispatchUpdatedEvent + ", dispatchUnLinkedEvent="
				+ dispatchUnLinkedEvent + ")");

		// The task returns null on every path, so the FutureTask carries no result and failures
		// surface only through the shared process state and the log.
		FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				// The lock is looked up inside the task, so the work and the lock attempt run on
				// the executor thread, not on the caller.
				ClusterLock processLock = clusterLockServiceFactory.getClusterLockService()
						.getLockForName(PROCESS_IN_PROGRESS_LOCK_NAME);
				int totalDeletedProperties = 0;
				int totalUpdatedProperties = 0;
				int totalCreatedProperties = 0;
				int counter = 0;
				boolean locked = false;
				try {
					// tryLock does not wait: if another node or task holds the lock, the whole if
					// block is skipped and the finally does nothing because locked stays false.
					locked = processLock.tryLock();
					if (locked) {
						logger.debug("Entity Properties Sync Process locked by " + getCurrentClusterNodeId());
						setJiraNodeIdExecutor(getCurrentClusterNodeId());

						// This flag lives in the app properties, so other nodes see it;
						// thereIsAProcessInProgress may clear it if the node recorded here is no
						// longer alive.
						setProcessInProgress(true);

						// 11 identifies the entity properties synchronization process
						sharedProcessService.start(ProcessType.SYNC_PROP);
						// Must come before resetOperationalValues and the counter setters, because
						// they all address the process by getLatestProcess().
						setLatestProcess(11);
						
						resetOperationalValues();
						// Overwrites the 0 written by resetOperationalValues; -1 makes
						// isCalculating return true while issue ids are still being collected.
						sharedProcessService.setTotalNumber(ProcessType.SYNC_PROP, -1);

						logger.debug("Starting Sync at " + sharedProcessService.getStartTime(ProcessType.SYNC_PROP) + " ["
								+ sharedProcessService.getStartDate(ProcessType.SYNC_PROP) + "]");

						ApplicationUser user = jiraAuthenticationContext.getUser();
						logger.info("Logged User=" + user);

						// Issue ids from all projects are gathered first so the total is known
						// before any issue is processed; Long.valueOf throws on a non-numeric
						// project id, which ends the run through the catch block.
						Collection<Long> totalIssueIds = new LinkedList<Long>();
						for (String projectId : projectIds) {
							Long projectIdAsLong = Long.valueOf(projectId);
							totalIssueIds.addAll(issueManager.getIssueIdsForProject(projectIdAsLong));
						}

						logger.debug(totalIssueIds.size() + " issues were found in " + projectIds.size() + " projects");
						// Once the real total is set, isCalculating turns false and progress is
						// measured against it.
						sharedProcessService.setTotalNumber(ProcessType.SYNC_PROP, totalIssueIds.size());
						sharedProcessService.setCurrentNumber(ProcessType.SYNC_PROP, 0);
						for (Long issueId : totalIssueIds) {
							MutableIssue issue = issueManager.getIssueObject(issueId);
							Collection<IssueSalesforce> linkedCasesAO = issueSalesforceService.findByIssueKey(issue.getKey());
							// Copied into a mutable list because matched keys are removed below;
							// whatever is left after the loop is treated as stale and deleted.
							List<String> linkedCasesProperties = new LinkedList<String>(salesforceJiraIssuePropertyService.getZCIssuePropertiesKeys(user, issue));
							for (IssueSalesforce issueSalesforce : linkedCasesAO) {
								// The property key for a link is PROPERTY_PREFIX followed by the
								// Salesforce id, and the deletion below strips that prefix to find
								// the entity again.
								String propertyKey = SalesforceJiraIssuePropertyService.PROPERTY_PREFIX + issueSalesforce.getSalesforceId();
								SalesforceEntity sfEntity = salesforceEntityService.find(issueSalesforce.getSalesforceId());
								String newProperty = EntityUtils.standardizeEntityContent(sfEntity.getJsonContent());
								// Example: properties [prefix+A, prefix+B] and links to A and C
								// give an update of A only if its content changed, a create for C,
								// and a delete of B.
								if (linkedCasesProperties.contains(propertyKey)) {
									String oldProperty = salesforceJiraIssuePropertyService.getZCIssueProperty(user, issue, propertyKey);
									// A failed comparison is only logged; the key is still removed
									// from the list below, so the property is neither updated nor
									// deleted.
									try {
										if (!EntityUtils.equals(oldProperty, newProperty)) {
											logger.debug(propertyKey + " will be updated for Issue '" + issue.getKey() + "'");
											salesforceJiraIssuePropertyService.createOrUpdateProperty(propertyKey, newProperty, issue, user, false);
											totalUpdatedProperties++;
											setTotalUpdatedProperties(String.valueOf(totalUpdatedProperties));
											if (dispatchUpdatedEvent) {
												salesforceJiraIssuePropertyService.dispatchEvent("QUATATIA_SF_ENTITY_UPDATED", sfEntity, issue, user);
											}
										}
									} catch (IOException e) {
										logger.warn("Cannot determine equality between old and new content for entity with id=" + sfEntity.getSalesforceId(), e);
									}
									// Removes the matched key so it is not deleted in the
									// stale-property loop.
									linkedCasesProperties.remove(SalesforceJiraIssuePropertyService.PROPERTY_PREFIX + issueSalesforce.getSalesforceId());
								} else {
									logger.debug(propertyKey + " will be created for Issue '" + issue.getKey() + "'");
									salesforceJiraIssuePropertyService.createOrUpdateProperty(propertyKey, newProperty, issue, user, true);
									totalCreatedProperties++;
									setTotalCreatedProperties(String.valueOf(totalCreatedProperties));
									if (dispatchLinkedEvent) {
										salesforceJiraIssuePropertyService.dispatchEvent("QUATATIA_SF_ENTITY_LINKED", sfEntity, issue, user);
									}
								}
							}
							if (!linkedCasesProperties.isEmpty()) {
								logger.debug("Following properties " + linkedCasesProperties + " will be deleted from Issue '" + issue.getKey() + "'");
							}
							// The unlinked event is sent for each stale key even when
							// deleteProperty returns false, but the deleted count only grows when
							// it returns true.
							for (String propertyKey : linkedCasesProperties) {
								if (salesforceJiraIssuePropertyService.deleteProperty(propertyKey, issue.getKey(), user)) {
									totalDeletedProperties++;
									setTotalDeletedProperties(String.valueOf(totalDeletedProperties));
								}
								if (dispatchUnLinkedEvent) {
									// The entity id is rebuilt by stripping the prefix from the
									// key, which relies on the key format built above.
									SalesforceEntity sfEntity = salesforceEntityService.find(propertyKey.replace(SalesforceJiraIssuePropertyService.PROPERTY_PREFIX, ""));
									salesforceJiraIssuePropertyService.dispatchEvent("QUATATIA_SF_ENTITY_UNLINKED", sfEntity, issue, user);
								}

							}
							// The current count advances only after an issue is fully handled, so
							// an exception mid-issue leaves the count at the last finished issue.
							sharedProcessService.setCurrentNumber(ProcessType.SYNC_PROP, ++counter);

						}
						sharedProcessService.finish(ProcessType.SYNC_PROP);

						// state 3: successful
						sharedProcessService.setState(ProcessType.SYNC_PROP, ProcessState.MESSAGE_SUCCESS);
						sharedProcessService.setMessage(ProcessType.SYNC_PROP, "Entity properties synchronization was successful");
						logger.info("Entity properties synchronization was successful");
					}
				} catch (Exception ex) {
					// Any exception from the issue walk ends the whole run here; changes already
					// made to earlier issues stay in place.
					sharedProcessService.finish(ProcessType.SYNC_PROP);

					// state 4: failed
					sharedProcessService.setState(ProcessType.SYNC_PROP, ProcessState.MESSAGE_FAILED);
					sharedProcessService.setMessage(ProcessType.SYNC_PROP, "Failed to Sync Entities Properties: " + ex.getMessage());
					logger.error("Failed to Sync Entity Properties", ex);
				} finally {
					// Cleanup runs only when this task got the lock, so a task that lost the race
					// neither clears the flag nor unlocks another holder's lock.
					if (locked) {
						setProcessInProgress(false);
						processLock.unlock();
						logger.debug("Entity Properties Sync Process unlocked");

						sharedProcessService.release(ProcessType.SYNC_PROP);
						Long endedTime = sharedProcessService.getEndTime(ProcessType.SYNC_PROP);
						// An end time of -1 is taken as unset, and the current time is logged
						// instead.
						Date endedDate = endedTime != -1 ? new Date(endedTime) : new Date();
						logger.debug("Sync Ended at " + endedDate + " [" + endedTime + "]");
					}
				}
				return null;
			}
		});

		launchWithExecutor(futureTask);
	}

	private void startRemovalThread(final Collection<String> projectIds, final boolean dispatchUnLinkedEvent) {
		logger.info("Entering to startRemovalThread(projectIds=" + projectIds + ", dispatchUnLinkedEvent=" + dispatchUnLinkedEvent + ")");

		// Same lock, flag and counter flow as the sync task, but every issue only loses properties
		// and nothing is created or updated.
		FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				ClusterLock processLock = clusterLockServiceFactory.getClusterLockService()
						.getLockForName(PROCESS_IN_PROGRESS_LOCK_NAME);
				int totalDeletedProperties = 0;
				int counter = 0;
				boolean locked = false;

				try {
					// Non-blocking, as in the sync task: no lock means nothing is done or
					// reported.
					locked = processLock.tryLock();
					if (locked) {
						logger.debug("Entity Properties Removal Process locked by " + getCurrentClusterNodeId());
						setJiraNodeIdExecutor(getCurrentClusterNodeId());
						setProcessInProgress(true);

						// 12 identifies the entity properties removal process
						sharedProcessService.start(ProcessType.REMOVE_PROP);
						setLatestProcess(12);
						
						resetOperationalValues();
						sharedProcessService.setTotalNumber(ProcessType.REMOVE_PROP, -1);

						logger.debug("Starting Removal at " + sharedProcessService.getStartTime(ProcessType.REMOVE_PROP) + " ["
								+ sharedProcessService.getStartDate(ProcessType.REMOVE_PROP) + "]");

						ApplicationUser user = jiraAuthenticationContext.getUser();
						Collection<Long> totalIssueIds = new LinkedList<Long>();
						for (String projectId : projectIds) {
							Long projectIdAsLong = Long.valueOf(projectId);
							totalIssueIds.addAll(issueManager.getIssueIdsForProject(projectIdAsLong));
						}

						logger.debug(totalIssueIds.size() + " issues were found in " + projectIds.size() + " projects");
						sharedProcessService.setTotalNumber(ProcessType.REMOVE_PROP, totalIssueIds.size());
						sharedProcessService.setCurrentNumber(ProcessType.REMOVE_PROP, 0);
						for (Long issueId : totalIssueIds) {
							MutableIssue issue = issueManager.getIssueObject(issueId);
							// Every key this service lists for the issue is deleted, whether or
							// not a link record still exists; the collection is not changed while
							// being iterated, so it is used as is.
							Collection<String> linkedCasesProperties = salesforceJiraIssuePropertyService.getZCIssuePropertiesKeys(user, issue);

							if (!linkedCasesProperties.isEmpty()) {
								logger.debug("Following properties " + linkedCasesProperties + " will be deleted from Issue '" + issue.getKey() + "'");
							}
							for (String propertyKey : linkedCasesProperties) {
								if (salesforceJiraIssuePropertyService.deleteProperty(propertyKey, issue.getKey(), user)) {
									totalDeletedProperties++;
									setTotalDeletedProperties(String.valueOf(totalDeletedProperties));
								}
								if (dispatchUnLinkedEvent) {
									SalesforceEntity sfEntity = salesforceEntityService.find(propertyKey.replace(SalesforceJiraIssuePropertyService.PROPERTY_PREFIX, ""));
									salesforceJiraIssuePropertyService.dispatchEvent("QUATATIA_SF_ENTITY_UNLINKED", sfEntity, issue, user);
								}

							}
							// As in sync, the current count advances once per finished issue,
							// giving progress as issues done out of the total.
							sharedProcessService.setCurrentNumber(ProcessType.REMOVE_PROP, ++counter);

						}
						sharedProcessService.finish(ProcessType.REMOVE_PROP);

						sharedProcessService.setState(ProcessType.REMOVE_PROP, ProcessState.MESSAGE_SUCCESS);
						sharedProcessService.setMessage(ProcessType.REMOVE_PROP, "Entity properties removal was successful");
						logger.info("Entity properties removal was successful");
					}
				} catch (Exception ex) {
					sharedProcessService.finish(ProcessType.REMOVE_PROP);

					sharedProcessService.setState(ProcessType.REMOVE_PROP, ProcessState.MESSAGE_FAILED);
					sharedProcessService.setMessage(ProcessType.REMOVE_PROP, "Failed to Remove Entity Properties: " + ex.getMessage());
					logger.error("Failed to Remove Entity Properties", ex);
				} finally {
					if (locked) {
						setProcessInProgress(false);
						processLock.unlock();
						logger.debug("Entity Properties Removal Process unlocked");

						sharedProcessService.release(ProcessType.REMOVE_PROP);
						Long endedTime = sharedProcessService.getEndTime(ProcessType.REMOVE_PROP);
						Date endedDate = endedTime != -1 ? new Date(endedTime) : new Date();
						logger.debug("Removal Ended at " + endedDate + " [" + endedTime + "]");
					}
				}
				return null;
			}
		});

		launchWithExecutor(futureTask);
	}

	/**
	 * Runs the task on a new single-thread pool; shutdown lets the submitted task finish but
	 * accepts no more, and the caller then sleeps WAIT_FOR_EXECUTOR ms before returning.
	 */
	private void launchWithExecutor(FutureTask<String> futureTask) {
		ExecutorService executor = Executors.newFixedThreadPool(1);
		try {
			executor.execute(futureTask);
		} finally {
			executor.shutdown();
		}
		try {
			Thread.sleep(WAIT_FOR_EXECUTOR);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 when no process id has been stored yet; the getters below then pass -1 to the
	 * shared process service.
	 */
	public int getLatestProcess() {
		Long latestProcess = zAppProperties.getLatestProcessForZEntityPropertiesDataManagement();
		if(latestProcess != null) {
			return latestProcess.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Stores the process id that all the progress getters and counter setters use as their key.
	 */
	public void setLatestProcess(int process) {
		zAppProperties.setLatestProcessForZEntityPropertiesDataManagement(Long.valueOf(process));
	}

	/**
	 * Clears a stale flag first: when the recorded executor node is not alive but the flag is
	 * still set, it is reset, so the return reports false in that case.
	 */
	public boolean thereIsAProcessInProgress() {
		logger.debug("Is " + getJiraNodeIdExecutor() + " alive=" + isExecutorClusterNodeAlive() + ", There is Process in progress=" + zAppProperties.isProcessInProgress());
		if (!isExecutorClusterNodeAlive() && zAppProperties.isProcessInProgress()) {
			logger.info("Resetting Process in Progress to false by " + getCurrentClusterNodeId());
			setProcessInProgress(false);
		}
		return zAppProperties.isProcessInProgress();
	}

	private void setProcessInProgress(boolean processInProgress) {
		zAppProperties.setProcessInProgress(processInProgress);
	}

	
	/**
	 * Returns "..." when the latest process is not active and null when the shared service throws.
	 */
	public String getProgress() {
		try {
			if(!sharedProcessService.isActive(getLatestProcess())) {
				return "...";
			}
			return sharedProcessService.getProgressPercentage(getLatestProcess());
		} catch (Exception ex) {
			logger.error("Failed to calculate Progress", ex);
			return null;
		}
	}

	public String getRemainingTime() {
		try {
			if(!sharedProcessService.isActive(getLatestProcess())) {
				return "...";
			}
			return sharedProcessService.getEstimatedTimeLeft(getLatestProcess());
		} catch (Exception ex) {
			logger.error("Failed to calculate Remaining Time", ex);
			return null;
		}
	}

	/**
	 * Unlike progress and remaining time, this does not check whether the process is active.
	 */
	public String getElapsedTime() {
		try {
			return sharedProcessService.getElapsedTime(getLatestProcess());
		} catch (Exception ex) {
			logger.error("Failed to calculate Elapsed Time", ex);
			return null;
		}
	}

	// Resets the flag only when this node is the recorded executor
	public void resetProcessInProgress() {
		if (getCurrentClusterNodeId().equals(getJiraNodeIdExecutor())) {
			logger.info("Resetting Process in Progress to false");
			setProcessInProgress(false);
		}
	}
	
	/**
	 * Null on failure so callers can tell an error apart from a real count.
	 */
	public Integer getTotalEntities() {
		try {
			return sharedProcessService.getTotalNumber(getLatestProcess());
		} catch (Exception ex) {
			logger.error("Failed to getting Total Entities", ex);
			return null;
		}
	}

	public Long getStartTime() {
		try {
			return sharedProcessService.getStartTime(getLatestProcess());
		} catch (Exception ex) {
			logger.error("Failed getting Start time", ex);
			return null;
		}
	}

	public String getTotalUpdatedProperties() {
		return sharedProcessService.getStringParameter(getLatestProcess(), TOTAL_UPDATED_PROPERTIES_PARAM);
	}

	/**
	 * A count of "0" is stored as "", matching the empty value that resetOperationalValues writes.
	 */
	private void setTotalUpdatedProperties(String totalUpdatedProperties) {
		if (totalUpdatedProperties.equals("0")) {
			totalUpdatedProperties = "";
		}
		sharedProcessService.putParameter(getLatestProcess(), TOTAL_UPDATED_PROPERTIES_PARAM, totalUpdatedProperties);
	}

	public String getTotalCreatedProperties() {
		return sharedProcessService.getStringParameter(getLatestProcess(), TOTAL_CREATED_PROPERTIES_PARAM);
	}

	private void setTotalCreatedProperties(String totalCreatedProperties) {
		if (totalCreatedProperties.equals("0")) {
			totalCreatedProperties = "";
		}
		sharedProcessService.putParameter(getLatestProcess(), TOTAL_CREATED_PROPERTIES_PARAM, totalCreatedProperties);
	}

	public String getTotalDeletedProperties() {
		return sharedProcessService.getStringParameter(getLatestProcess(), TOTAL_DELETED_PROPERTIES_PARAM);
	}

	private void setTotalDeletedProperties(String totalDeletedProperties) {
		if (totalDeletedProperties.equals("0")) {
			totalDeletedProperties = "";
		}
		sharedProcessService.putParameter(getLatestProcess(), TOTAL_DELETED_PROPERTIES_PARAM, totalDeletedProperties);
	}

	/**
	 * True only when the stored state of the latest process equals 3; any exception gives false.
	 */
	public boolean wasItSuccessfulProcess() {
		try {
			return sharedProcessService.getState(getLatestProcess()) == 3;
		} catch (Exception ex) {
			logger.error("Failed validating if succesful process", ex);
			return false;
		}
	}

	/**
	 * True only when the latest process id is 11 (sync); removal or no recorded process gives
	 * false.
	 */
	public boolean whatProcessIsRunning() {
		return 11 == getLatestProcess();
	}

	/**
	 * Clears the counters, message and state of whichever process id is stored as latest, so it
	 * must be called after setLatestProcess.
	 */
	public void resetOperationalValues() {
		logger.info("Resetting operational values...");

		sharedProcessService.putParameter(getLatestProcess(), TOTAL_DELETED_PROPERTIES_PARAM, "");

		sharedProcessService.putParameter(getLatestProcess(), TOTAL_CREATED_PROPERTIES_PARAM, "");

		sharedProcessService.putParameter(getLatestProcess(), TOTAL_UPDATED_PROPERTIES_PARAM, "");
				
		sharedProcessService.setCurrentNumber(getLatestProcess(), 0);

		sharedProcessService.setTotalNumber(getLatestProcess(), 0);

		sharedProcessService.setIncorrectNumber(getLatestProcess(), 0);

		sharedProcessService.setMessage(getLatestProcess(), "");
		
		// -1 leaves the state unset until the run ends with success or failure.
		sharedProcessService.setState(getLatestProcess(), -1);
	}

	/**
	 * True only while the process is active and its total is still the -1 set before issue ids are
	 * gathered.
	 */
	public boolean isCalculating() {
		if(sharedProcessService.isActive(getLatestProcess())) {
			return sharedProcessService.getTotalNumber(getLatestProcess()) == -1;
		}
		return false;
	}

	// These getters/setters are to check node
	private String getJiraNodeIdExecutor() {
		return zAppProperties.getJiraNodeIdExecutor();
	}

	private void setJiraNodeIdExecutor(String jiraNodeIdExecutor) {
		zAppProperties.setJiraNodeIdExecutor(jiraNodeIdExecutor);
	}

	/**
	 * Read from the Jira system information under the key "Cluster Node Id"; "NoClusterID" is
	 * returned when that entry is absent.
	 */
	private String getCurrentClusterNodeId() {
		String nodeIdKey = "Cluster Node Id";
		String nodeId = extendedSystemInfoUtils.getProps().get(nodeIdKey);
		if (nodeId != null) {
			return nodeId;
		} else {
			return "NoClusterID";
		}
	}

	/**
	 * Without a cluster id the node is treated as alive, so thereIsAProcessInProgress never clears
	 * the flag on its own there.
	 */
	private boolean isExecutorClusterNodeAlive() {
		if (getCurrentClusterNodeId().equalsIgnoreCase("NoClusterID")) {
			return true;
		}
		// Returns the alive value of the node whose id matches the recorded executor; if no node
		// matches, the executor counts as not alive.
		Map<Node, Boolean> clusterNodeInfo = extendedSystemInfoUtils.getClusterNodeInformation();
		for (Node node : clusterNodeInfo.keySet()) {
			if (node.getNodeId().equals(getJiraNodeIdExecutor())) {
				return clusterNodeInfo.get(node);
			}
		}
		return false;
	}

}
