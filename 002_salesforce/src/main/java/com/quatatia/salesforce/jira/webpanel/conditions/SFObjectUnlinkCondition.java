/*
 * Decides whether the Jira web fragment for unlinking Salesforce objects is shown for an issue. It
 * first asks whether the issue has any Salesforce entities at all, and hides the item if not. It
 * then shows the item as soon as any connection authorizes the user's groups to unlink in the
 * issue's project. This check does not require the authorizing connection to be one the issue
 * holds entities from, unlike the dialog's multi-connection listing. Exceptions are logged and
 * hide the item.
 */
package com.quatatia.salesforce.jira.webpanel.conditions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyAdapterService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFObjectUnlinkCondition extends AbstractWebCondition {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final GroupManager groupManager;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZSfContextService zSfContextService;
    /**
     * Unlike the other dependencies, this field is public.
     */
    public final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;

    public SFObjectUnlinkCondition(GroupManager groupManager, SfObjectConfigService sfObjectConfigService, ZSfContextService zSfContextService, ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService) {
        this.groupManager = groupManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfContextService = zSfContextService;
        this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        try {
            MutableIssue issue = (MutableIssue) jiraHelper.getContextParams().get("issue");
            // The entity check runs before the per-connection authorization loop, so an issue with
            // nothing linked never reaches the authorization calls.
            if (!zIssueEntityPropertyAdapterService.hasSfEntities(issue.getKey())) {
                return false;
            }
            return shouldDisplayItem(user, issue);
        } catch (Exception e) {
            // Reached for any failure, such as a missing issue in the context params or a failing
            // service call.
            String errorMessage = "Something went wrong trying to checking Object Unlink condition. " + e.getMessage();
            logger.error(errorMessage, e);
        }
        return false;
    }

    private boolean shouldDisplayItem(ApplicationUser user, MutableIssue issue) throws Exception {

        for (ZSfContext zSfContext : zSfContextService.getAllSfContexts()) {
            // Group names are re-read and copied into a new set for each connection. The first
            // authorizing connection ends the loop.
            if (sfObjectConfigService.isAuthorizedForUnlinkObjects(zSfContext, issue.getProjectObject().getKey(), new HashSet(groupManager.getGroupNamesForUser(user)))) {
                return true;
            }
        }
        return false;
    }
}
