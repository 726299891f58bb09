/*
 * Writes Salesforce entity JSON onto Jira issues as entity properties for one org. For each upsert
 * bean, every related issue id is turned into an issue key and the bean's JSON, id and the org id
 * are passed to setSfEntityProperty. A failure for one issue is logged and the loop moves on, so
 * one bad id or payload never stops the rest.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyUpsertBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class EntityPropertyBulkUpdater implements Runnable {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    private final IssueManager issueManager;
    private final String orgId;
    private List<ZEntityPropertyUpsertBean> updateEntities;
    /**
     * Issue id to key cache kept for the life of this instance, so an id shared by several beans
     * costs one IssueManager lookup.
     */
    private HashMap<String, String> issueIdKeyMap = new HashMap<>();

    public EntityPropertyBulkUpdater(ZIssueEntityPropertyService zIssueEntityPropertyService, IssueManager issueManager, String orgId, List<ZEntityPropertyUpsertBean> updateEntities) {
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.issueManager = issueManager;
        this.orgId = orgId;
        this.updateEntities = updateEntities;
    }

    @Override
    public void run() {
        logger.info("Starting entity properties bulk update job");
        for (ZEntityPropertyUpsertBean updateBean : updateEntities) {
            for (String issueId : updateBean.getRelatedIssueIds()) {
                try {
                    // Parsed inside the inner loop, so a malformed JSON string fails and is logged
                    // once for each related issue.
                    JSONObject json = new JSONObject(updateBean.getJson());
                    // An empty set is passed where the refresher passes its fields to truncate.
                    zIssueEntityPropertyService.setSfEntityProperty(getIssueKey(issueId), updateBean.getId(), orgId, json, new HashSet<>());
                } catch (Exception e) {
                    logger.warn("Cannot set SF_ENTITY property for issue=" + issueId + ", entity=" + updateBean.getId() + ", ordId=" + orgId + ".", e);
                }
            }
        }
        logger.info("Finished entity properties bulk update job.");
    }

    private String getIssueKey(String issueId) {
        if (issueIdKeyMap.containsKey(issueId)) {
            return issueIdKeyMap.get(issueId);
        }
        // A non-numeric id throws NumberFormatException here before any lookup.
        Issue issue = issueManager.getIssueObject(Long.valueOf(Long.parseLong(issueId)));
        // Missing issues are not cached, so the same unknown id is looked up and logged again each
        // time it appears.
        if (issue == null) {
            final String errorMessage = "Issue id " + issueId + " cannot be found.";
            logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        String issueKey = issue.getKey();
        issueIdKeyMap.put(issueId, issueKey);
        return issueKey;
    }
}
