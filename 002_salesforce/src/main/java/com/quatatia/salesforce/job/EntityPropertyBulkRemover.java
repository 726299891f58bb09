/*
 * Deletes SF_ENTITY properties for the given org from Jira issues. Each delete bean names an issue
 * by id and lists the entity ids to remove. A failure for one issue-entity pair is logged and the
 * loop moves on to the next pair. Issue ids are resolved to keys through a per-job cache, so each
 * found issue is looked up only once.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.rest.sf.bean.ZEntityIdBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyDeleteBean;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class EntityPropertyBulkRemover implements Runnable {
    private final Logger logger = Logger.getLogger(this.getClass());
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    private final IssueManager issueManager;
    private final String orgId;
    private List<ZEntityPropertyDeleteBean> deleteEntities;
    /**
     * Caches only issues that were found; lives as long as this job instance.
     */
    private HashMap<String, String> issueIdKeyMap = new HashMap<>();

    public EntityPropertyBulkRemover(ZIssueEntityPropertyService zIssueEntityPropertyService, IssueManager issueManager,
                                     String orgId, List<ZEntityPropertyDeleteBean> deleteEntities) {
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.issueManager = issueManager;
        this.orgId = orgId;
        this.deleteEntities = deleteEntities;
    }

    @Override
    public void run() {
        logger.info("Starting entity properties bulk delete job");

        for (ZEntityPropertyDeleteBean deleteBean: deleteEntities) {
            for (ZEntityIdBean zEntityIdBean: deleteBean.getEntities()) {
                // An unknown or non-numeric issue id also ends up in this catch, so that entity is
                // skipped and logged.
                try {
                    zIssueEntityPropertyService.deleteSfEntityProperty(
                            getIssueKey(deleteBean.getId()), zEntityIdBean.getId(), this.orgId);
                } catch (Exception e) {
                    logger.warn("Cannot delete SF_ENTITY property for issue=" + deleteBean.getId()
                            + ", entity=" +  zEntityIdBean.getId() + ", ordId=" + orgId + "."
                            , e);
                }
            }
        }

        logger.info("Finished entity properties bulk delete job.");
    }

    /**
     * Returns the cached key if present. Otherwise it parses the id as a long, where a non-numeric
     * id throws NumberFormatException, and loads the issue. A missing issue throws
     * IllegalArgumentException and is not cached, so each entity of that bean repeats the lookup
     * and logs the error again.
     */
    private String getIssueKey(String issueId) {
        if (issueIdKeyMap.containsKey(issueId)) {
            return issueIdKeyMap.get(issueId);
        }

        Issue issue = this.issueManager.getIssueObject(Long.valueOf(Long.parseLong(issueId)));
        if (issue == null) {
            String errorMessage = "Issue id " + issueId + " cannot be found.";
            logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        final String issueKey = issue.getKey();
        issueIdKeyMap.put(issueId, issueKey);
        return issueKey;
    }
}
