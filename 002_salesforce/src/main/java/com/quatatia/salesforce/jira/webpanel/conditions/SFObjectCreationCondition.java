/*
 * Decides whether the Jira web fragment for creating Salesforce objects is shown for an issue. It
 * takes the issue from the fragment's context params and walks every configured Salesforce
 * connection. It shows the item as soon as one connection authorizes the user's groups to create
 * objects in the issue's project. With no connections, or on any exception, the item stays hidden.
 */
package com.quatatia.salesforce.jira.webpanel.conditions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFObjectCreationCondition extends AbstractWebCondition {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final GroupManager groupManager;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZSfContextService zSfContextService;

    public SFObjectCreationCondition(GroupManager groupManager, SfObjectConfigService sfObjectConfigService, ZSfContextService zSfContextService) {
        this.groupManager = groupManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfContextService = zSfContextService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        try {
            // Assumes the context params carry the issue under the "issue" key.
            MutableIssue issue = (MutableIssue) jiraHelper.getContextParams().get("issue");

            for (ZSfContext zSfContext : zSfContextService.getAllSfContexts()) {
                // Group names are re-read and copied into a new set for each connection, and the
                // first authorizing connection ends the loop.
                if (sfObjectConfigService.isAuthorizedForCreationObjects(zSfContext, issue.getProjectObject().getKey(), new HashSet(groupManager.getGroupNamesForUser(user)))){
                    return true;
                }
            }
        } catch (Exception e) {

            // The failure is only logged, so a broken lookup hides the item instead of breaking
            // the page.
            String errorMessage = "Something went wrong trying to checking Object Creation condition. "
                    + e.getMessage();
            logger.error(errorMessage, e);
        }
        return false;
    }

}
