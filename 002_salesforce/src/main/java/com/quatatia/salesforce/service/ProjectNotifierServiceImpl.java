/*
 * Turns Jira-side changes into queued Salesforce update events, or into direct Salesforce calls.
 * Version and component renames collect the affected issue ids, keep the issues linked to the
 * given org, and queue one update event per issue. A project key change only schedules an
 * asynchronous project sync. That sync, processProjectIssuesSync, groups every linked issue by org
 * and queues events tagged with a project-specific source. abortSyncProcess deletes by that source
 * tag and getProjectKeysSynchronizing reads it back. The shared volatile allowAddEvents flag lets
 * an abort stop a sync that is already running. Project deletion is sent straight to Salesforce.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.google.common.collect.Iterables;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.ZBackupManager;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ProjectNotifierServiceImpl implements ProjectNotifierService {
	private final Logger logger = Logger.getLogger(this.getClass());

	private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final ProjectManager projectManager;
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    private final ZSfContextService zSfContextService;
    private final IssueEventEntityService issueEventEntityService;
    private final ZBackupManager zBackupManager;
    private final IssueManager issueManager;
    private final SalesforceResourceService salesforceResourceService;
    
    /**
     * Batch size for loading issues in notifySfIssuesForUpdate; for example, 2500 ids become
     * batches of 1000, 1000 and 500.
     */
    private static final int ISSUE_IDS_MAX_LIMIT = 1000;
	/**
	 * Written by both a running project sync and abortSyncProcess, possibly from different
	 * threads, hence volatile. Each sync resets it to true when it starts, so an abort only
	 * affects syncs that are already running.
	 */
	private volatile boolean allowAddEvents = true;

    public ProjectNotifierServiceImpl(VersionManager versionManager, ProjectComponentManager projectComponentManager,
														ProjectManager projectManager, ZIssueEntityPropertyService zIssueEntityPropertyService,
														ZSfContextService zSfContextService, IssueEventEntityService issueEventEntityService,
														ZBackupManager zBackupManager, IssueManager issueManager,
    													SalesforceResourceService salesforceResourceService) {
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.projectManager = projectManager;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.zSfContextService = zSfContextService;
        this.issueEventEntityService = issueEventEntityService;
        this.zBackupManager = zBackupManager;
        this.issueManager = issueManager;
        this.salesforceResourceService = salesforceResourceService;
    }

	@Override
    public void processFixVersionRename(ZSfContext zSfContext, Version fixVersion) {
		Set<Long> issueIds = new HashSet<>();
		// Copying into a HashSet removes duplicate ids before they are batched.
		issueIds.addAll(this.versionManager.getIssueIdsWithFixVersion(fixVersion)); 
		notifySfIssuesForUpdate(zSfContext, issueIds);
    }

	@Override
    public void processAffectsVersionRename(ZSfContext zSfContext, Version affectVersion) {
		Set<Long> issueIds = new HashSet<>();
		issueIds.addAll(this.versionManager.getIssueIdsWithAffectsVersion(affectVersion));
		notifySfIssuesForUpdate(zSfContext, issueIds);
    }

    @Override
    public void processComponentRename(ZSfContext zSfContext, ProjectComponent projectComponent) {
    	Set<Long> issueIds = new HashSet<>();
    	issueIds.addAll(this.projectComponentManager.getIssueIdsWithComponent(projectComponent));
		notifySfIssuesForUpdate(zSfContext, issueIds);
    }
    
	@Override
	public void processProjectKeyChange(Project project, Project oldProject, ZSalesforceAsyncService asyncSalesforceService) {
        String newKey = project.getKey();

		try {
			// Counts under the new key, since the project already carries it here; a count of zero
			// skips scheduling entirely.
			Long issuesToBeNotified = this.zIssueEntityPropertyService.countLinkedIssuesByProjectKey(newKey);
			if (issuesToBeNotified > 0) {
				logger.info("Scheduling notifications for " + issuesToBeNotified + " issues at changing projectKey from " + oldProject.getKey() + " to " + newKey);
				asyncSalesforceService.scheduleProjectIssuesSync(project.getId());
			} else {
				logger.info("No salesforce issues to process found in project " + newKey + ", so project synchronization won't be scheduled");
			}
		} catch (SearchException e) {
			logger.error("Cannot find issues to be processed for project " + newKey + ", so project synchronization won't be scheduled", e);
		}
	}
	
	@Override
	public void processProjectIssuesSync(Long projectId) {
		// The project must exist, because its key is read here, outside the try block, so an
		// unknown id fails before any work starts.
		Project project = projectManager.getProjectObj(projectId);
		logger.info("Starting project synchronization for " + project.getKey());

		try {
            long start = System.currentTimeMillis();
			// Reset so that an abort from an earlier sync does not block this one.
			allowAddEvents = true;
			int issuesAdded = 0;
			
			Set<String> linkedIssues = this.zIssueEntityPropertyService.findLinkedIssuesByProject(project.getKey());
			Map<String, Set<Long>> issuesTobeNotifiedByOrg = new HashMap<String, Set<Long>>();
			
			for (String issueKey : linkedIssues) {
				Issue issue = issueManager.getIssueObject(issueKey);
				// After an abort the loop still walks the remaining keys but stops grouping them,
				// so issuesAdded stops growing.
				if (allowAddEvents) {
					Set<String> orgIdsSet = this.zIssueEntityPropertyService.getOrgIds(issueKey);
					// An issue linked to several orgs is added to each org's set, so it later
					// yields one event per org.
					addIssueToBeProcessed(issuesTobeNotifiedByOrg, orgIdsSet, issue);
					// Counts grouped keys, not queued events; a key whose issue has no org ids
					// still counts here.
					issuesAdded++;
				}
			}
			// Events are queued only after every key has been grouped by org, unless the sync was
			// aborted meanwhile. Each event carries this project's sync source so that abort and the
			// pending-project lookups can find it.
			if (allowAddEvents) {
				// Rename events reach addEventsToNotifier with a null project, so only this path
				// tags events with a project sync source.
				addEventsToNotifier(issuesTobeNotifiedByOrg, project);
			}

			if (issuesAdded > 0) {
                logger.info(issuesAdded + " issue(s) added to queue in "
                        + this.zBackupManager.formatInterval((System.currentTimeMillis() - start))
                        + " for project " + project.getKey());
			} else {
				logger.info("No issue(s) added to queue to be notified for project " + project.getKey());	
			}
		} catch (Exception e) {
			logger.warn("Issue update notifications could not be added to queue for project " + project.getKey(), e);
		}
	}

	@Override
	public void processProjectDelete(ZSfContext zSfContext, Project project) {
		try {
			// Sent at once rather than queued. A Salesforce error response is logged with its
			// status code and swallowed, like any other failure.
			this.salesforceResourceService.deleteIssuesByProject(zSfContext, project.getKey());
		} catch (SfResponseErrorException e) {
			logger.warn("Cannot send request to delete issues from project " + project.getKey() + " in Salesforce. Status code: " + e.getStatusCode(), e);
		} catch (Exception e) {
			logger.warn("Cannot delete issues from project " + project.getKey() + " in Salesforce", e);
		}
	}

	@Override
	public int getTotalIssuesToProcess(Long projectId) {
		Project project = projectManager.getProjectObj(projectId);
		int totalIssuesCount = 0;
		try {
			// A count beyond int range makes Math.toIntExact throw ArithmeticException, which is
			// not caught here; only a SearchException falls back to 0.
			totalIssuesCount = Math.toIntExact(this.zIssueEntityPropertyService.countLinkedIssuesByProjectKey(project.getKey()));
		} catch (SearchException e) {
			logger.error("Cannot find linked issues for project " + project.getKey());
		}
		return totalIssuesCount;
	}
	
	@Override
	public String hasRemainingEvent(Long projectId) {
		Project project = projectManager.getProjectObj(projectId);
		Collection<String> pendingProjects = getProjectKeysSynchronizing();
		// Answers with the project key while events tagged with its sync source remain, otherwise
		// with an empty string.
		if (pendingProjects.contains(project.getKey())) {
			return project.getKey();
		} else {
			return "";
		}
	}

	@Override
	public void abortSyncProcess() {
		logger.info("Started Jira Data Synchronization abort process.");
		// Cleared first, so that a sync still grouping keys will not queue events after the delete
		// below.
		allowAddEvents = false;
		// Passes the prefix shared by every project-sync source, not the source of one particular
		// project.
		issueEventEntityService.deleteBySource("SRC-PROJECT-KEY-SYNC-");
		logger.info("Finished Jira Data Synchronization abort process.");
	}
	
	@Override
	public Collection<String> getProjectKeysSynchronizing() {
		List<String> projectKeys = new ArrayList<String>();
        try {
            // An AtomicReference is used because the lambda can only capture effectively final
            // locals; it holds the last source seen.
            AtomicReference<String> previousSource = new AtomicReference<>("");
            issueEventEntityService.streamAllBySourcePrefix("SRC-PROJECT-KEY-SYNC-", issueEventEntity -> {
                // A key is added whenever the source differs from the previous event's source. For
                // example, sources A, A, B give [A, B], but A, B, A give [A, B, A].
                if (!previousSource.get().equals(issueEventEntity.getSource())) {
                	// Stripping the prefix leaves the project key that processProjectIssuesSync
                	// put into the source.
                	projectKeys.add(issueEventEntity.getSource().replace("SRC-PROJECT-KEY-SYNC-", ""));
                	previousSource.set(issueEventEntity.getSource());
                }
            });
        } catch (Exception e) {
            // Errors are logged, and the keys gathered so far, possibly none, are still returned.
            logger.warn("Can not get project keys synchronizing", e);
        }
		return projectKeys;
	}

	private void addEventsToNotifier(Map<String, Set<Long>> issuesTobeNotifiedByOrg, Project project) {
		String eventSource = null;
		// A null project leaves the source null, so rename events carry no project sync source.
		if (project != null) eventSource = "SRC-PROJECT-KEY-SYNC-" + project.getKey();
		for (Map.Entry<String, Set<Long>> entry : issuesTobeNotifiedByOrg.entrySet()) {
			String orgId = entry.getKey();
			ZSfContext zSfContext = null;
			try {
				zSfContext = zSfContextService.getSfContextByOrgId(orgId);
			} catch (Exception e) {
				// A missing or failed context skips all of that org's issues, leaving only this
				// error log.
				logger.error("Cannot retrieve context for org Id " + orgId);
			}
			if (zSfContext != null) {
				for (Long issueId : entry.getValue()) {
					try {
						// Each issue is reloaded by id, so an issue deleted since grouping is
						// logged and skipped.
						Issue issue = issueManager.getIssueObject(issueId);
						if (issue != null) {
							// Each event gets its own current timestamp and the update event type.
							NotifierService.addEvent(zSfContext, issue, System.currentTimeMillis(), eventSource, "update");
							logger.debug("Issue event added to update data from issue " + issueId + " in Salesforce instance with alias  " + zSfContext.getOrgAlias());
						} else {
							logger.debug("Cannot retrieve issue with id " + issueId);
						}
					} catch (Exception e) {
						// A failure for one issue is logged, and the rest of the org's issues are
						// still queued.
						logger.error("Cannot queue event to notify UPDATE event for issue " + issueId + " to " + zSfContext.getOrgAlias());
					}
				}
			}
		}
	}
	
	private void addIssueToBeProcessed(Map<String, Set<Long>> issuesTobeNotifiedByOrg, Set<String> orgIdsSet, Issue issue) {
		 // An empty org set adds nothing, and an issue id repeated within one org collapses inside
		 // the set.
		 for (String orgId : orgIdsSet) {
			 if (issuesTobeNotifiedByOrg.containsKey(orgId)) {
				 issuesTobeNotifiedByOrg.get(orgId).add(issue.getId());
			 } else {
				 Set<Long> issueIdSet = new HashSet<Long>();
				 issueIdSet.add(issue.getId());
				 issuesTobeNotifiedByOrg.put(orgId, issueIdSet);
			 }
		 }
	}

	private void notifySfIssuesForUpdate(ZSfContext zSfContext, Set<Long> issueIds) {
		// Iterables.partition yields lists of up to 1000 ids, so each getIssueObjects call loads a
		// bounded batch.
		Iterable<List<Long>> issueIdPartsList = Iterables.partition(issueIds, ISSUE_IDS_MAX_LIMIT);
		Iterator<List<Long>> iterator = issueIdPartsList.iterator();
		Map<String, Set<Long>> issuesTobeNotifiedByOrg = new HashMap<String, Set<Long>>();
		Set<Long> issueIdsToNotify = new HashSet<>();
		while (iterator.hasNext()) {
			List<Issue> issuesToNotify = issueManager.getIssueObjects(iterator.next());
			for (Issue issue : issuesToNotify) {
				Set<String> orgIdsSet = zIssueEntityPropertyService.getOrgIds(issue.getKey());
				// Only issues linked to the context's own org are kept; other issues touched by
				// the rename are ignored.
				if (!orgIdsSet.isEmpty() && orgIdsSet.contains(zSfContext.getOrgId())) {
					issueIdsToNotify.add(issue.getId());
				}
			}
		}
		// The map always holds exactly this one org, even with an empty set; in that case no event
		// is queued.
		issuesTobeNotifiedByOrg.put(zSfContext.getOrgId(), issueIdsToNotify);
		addEventsToNotifier(issuesTobeNotifiedByOrg, null);
	}

}
