/*
 * Removes Salesforce entity properties from Jira issues, either for every org or for the org in
 * zSfContext, and reports progress through the shared REMOVE_ENTITY_PROP process. run resets the
 * counters, stores the connection parameter and the total to process, then picks a removal path
 * and always closes the process. The per-org path deletes each matching property issue by issue,
 * checking before each issue whether the process is still active so it can be stopped midway. The
 * all-orgs path runs one bulk delete and derives its counts by comparing relationship totals
 * before and after.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntityPropertyRemover implements Runnable {

    private final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Checked before zSfContext; when false and zSfContext is null, run only resets progress and
     * closes the process.
     */
    private boolean removeAll;
    private ZSfContext zSfContext;
    private ZSharedProcessService sharedProcessService;
    private final ZIssueEntityPropertyService issueEntityPropertyService;
    private final ZJiraEntityPropertyService zJiraEntityPropertyService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Published as absolute values through setCurrentNumber and setIncorrectNumber, not as
     * increments.
     */
    private int numberOfProcessedRelationships;
    private int numberOfErrorProcessedRelationships;

    /**
     * Parameter keys for the shared process; this class writes only CONNECTION_PARAM.
     */
    public static String REMOVE_ALL_PARAM = "remove_all_param";
    public static String ABORTED_PARAM = "aborted_param";
    public static String STARTED_BY_PARAM = "started_by_param";
    public static String CONNECTION_PARAM = "connection_param";

    public EntityPropertyRemover(ZSfContext zSfContext, boolean removeAll, ZSharedProcessService sharedProcessService,
                                 ZIssueEntityPropertyService issueEntityPropertyService, ZJiraEntityPropertyService zJiraEntityPropertyService,
                                 JiraAuthenticationContext jiraAuthenticationContext) {
        this.removeAll = removeAll;
        this.zSfContext = zSfContext;
        this.sharedProcessService = sharedProcessService;
        this.issueEntityPropertyService = issueEntityPropertyService;
        this.zJiraEntityPropertyService = zJiraEntityPropertyService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void run() {
        // Reset and published as zero first, so progress shown for this run does not start from
        // earlier values.
        numberOfProcessedRelationships = 0;
        numberOfErrorProcessedRelationships = 0;

        updateNumberOfProcessedIssues();
        try {
            if (removeAll) {
                // A null connection marks a removal across all orgs.
                sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, CONNECTION_PARAM, null);
                // getTotalToProcess declares SearchException; if it is thrown here no removal
                // starts and only the message is set.
                sharedProcessService.setTotalNumber(ProcessType.REMOVE_ENTITY_PROP, getTotalToProcess(null));
                removeAllEntityProperties();
            } else if (zSfContext != null) {
                sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, CONNECTION_PARAM, zSfContext.getOrgId());
                sharedProcessService.setTotalNumber(ProcessType.REMOVE_ENTITY_PROP, getTotalToProcess(zSfContext.getOrgId()));
                removeEntityProperties(zSfContext.getOrgId());
            }
        } catch (SearchException e) {
            sharedProcessService.setMessage(ProcessType.REMOVE_ENTITY_PROP, "Cannot perform Salesforce data remove process. Cannot find how many issues are linked to Salesforce");
        } finally {
            // Order is finish, then release, then clear the running flag. This is reached after normal
            // completion or any exception.
            sharedProcessService.finish(ProcessType.REMOVE_ENTITY_PROP);
            sharedProcessService.release(ProcessType.REMOVE_ENTITY_PROP);
            sharedProcessService.setRunningProcess(false);
        }
    }

    private void removeAllEntityProperties() {
        // Example: 120 relationships before and 5 after gives 115 processed and 5 counted as
        // errors, since the bulk delete reports nothing per item.
        long relationshipsBefore = zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(null);
        zJiraEntityPropertyService.removeAllQuataTiaEntityProperties();
        long relationshipsAfter = zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(null);
        long processed = relationshipsBefore - relationshipsAfter;
        // Math.toIntExact throws ArithmeticException if the difference does not fit in an int.
        numberOfProcessedRelationships = Math.toIntExact(processed);
        updateNumberOfProcessedIssues();
        numberOfErrorProcessedRelationships = Math.toIntExact(relationshipsAfter);
        updateNumberOfErrorProcessedIssues();
    }

    private void removeEntityProperties(final String orgId) {
        try {
            Set<String> issueKeys = issueEntityPropertyService.findLinkedIssuesByOrgId(orgId);
            // Taken once on the running thread and passed to every delete below.
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            for (String issueKey : issueKeys) {
                // Checked per issue, not per property, so a stop takes effect at the next issue
                // and the remaining issues are passed over without deletes.
                if (sharedProcessService.isActive(ProcessType.REMOVE_ENTITY_PROP)) {
                    // Read before any delete so the matching CREATED_FROM_ property can still be
                    // found.
                    String createdFromEntityId = issueEntityPropertyService.getCreatedFromEntityId(issueKey);
                    Set<SfEntityId> sfEntityPropertyIds = issueEntityPropertyService.getSfEntityIds(issueKey);
                    for (SfEntityId sfEntityId : sfEntityPropertyIds) {
                        boolean successfullyRemoved = false;
                        // Properties of other orgs are left alone; the counters stay unchanged but
                        // the error count is republished below.
                        if (sfEntityId.getOrgId().equals(orgId)) {
                            try {
                                issueEntityPropertyService.delete(user, issueKey, sfEntityId.getEntityPropertyKey());
                                numberOfProcessedRelationships++;
                                successfullyRemoved = true;
                            } catch (ZJiraEntityPropertyException e) {
                                // A failed delete counts one error, and the CREATED_FROM_ delete
                                // below is still attempted.
                                numberOfErrorProcessedRelationships++;
                            }
                            String entityId = sfEntityId.getId();
                            // Example: entity id abc gives key CREATED_FROM_abc; a failure here
                            // adds an error, but a success does not add to the processed count.
                            if (createdFromEntityId != null && entityId.equals(createdFromEntityId)) {
                                try {
                                    issueEntityPropertyService.delete(user, issueKey, "CREATED_FROM_" + entityId);
                                } catch (ZJiraEntityPropertyException e) {
                                    numberOfErrorProcessedRelationships++;
                                }
                            }
                        }
                        // Published after every property so progress moves while the loop runs.
                        if (successfullyRemoved) {
                            updateNumberOfProcessedIssues();
                        } else {
                            updateNumberOfErrorProcessedIssues();
                        }
                    }
                }
            }
        } catch (SearchException e) {
            // zSfContext is non-null here because run only calls this method in that case.
            sharedProcessService.setMessage(ProcessType.REMOVE_ENTITY_PROP, "Cannot perform Salesforce data remove process. Cannot find issues linked to " + zSfContext.getOrgAlias() + ".");
            logger.error("Cannot find linked issues for orgId " + orgId, e);
        }
    }



    private void updateNumberOfProcessedIssues() {
        sharedProcessService.setCurrentNumber(ProcessType.REMOVE_ENTITY_PROP, this.numberOfProcessedRelationships);
    }

    private void updateNumberOfErrorProcessedIssues() {
        sharedProcessService.setIncorrectNumber(ProcessType.REMOVE_ENTITY_PROP, this.numberOfErrorProcessedRelationships);
    }

    private int getTotalToProcess(final String orgId) throws SearchException {
        // A blank orgId, such as an empty string, is counted as null, which is the same total used
        // for removing all orgs.
        if (!(StringUtils.isBlank(orgId))) {
            return Math.toIntExact(zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(orgId));
        } else {
            return Math.toIntExact(zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(null));
        }
    }
}
