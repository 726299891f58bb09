/*
 * Decides whether the Jira web fragment for linking Salesforce objects is shown for an issue.
 * shouldDisplay takes the issue from the context params and passes it to shouldDisplayItem.
 * shouldDisplayItem returns true at the first connection that authorizes the user's groups to link
 * in the issue's project. No connections, no authorized connection, or any exception all leave the
 * item hidden.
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

public class SFObjectLinkCondition extends AbstractWebCondition {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final GroupManager groupManager;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZSfContextService zSfContextService;
    
	public SFObjectLinkCondition(GroupManager groupManager,SfObjectConfigService sfObjectConfigService,ZSfContextService zSfContextService) {
        this.groupManager = groupManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfContextService = zSfContextService;
    }

	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
		MutableIssue issue;
		try {
			issue = (MutableIssue) jiraHelper.getContextParams().get("issue");
			// The helper declares Exception, so failures from the services or a missing issue
			// reach the catch below.
			return shouldDisplayItem(user,issue);
		} catch (Exception e) {
			String errorMessage = "Something went wrong trying to checking Object Link condition. " + e.getMessage();
			// Logged and then treated as not displayable.
			logger.error(errorMessage, e);
		}
		return false;
	}

	 private boolean shouldDisplayItem(ApplicationUser user,MutableIssue issue) throws Exception {
	       
	        for (ZSfContext zSfContext : zSfContextService.getAllSfContexts()) {
	            // Group names are copied into a new set for each connection. The first authorizing
	            // connection ends the loop.
	            if (sfObjectConfigService.isAuthorizedForLinkObjects(zSfContext, issue.getProjectObject().getKey(), new HashSet(groupManager.getGroupNamesForUser(user)))){
	                return true;
	            }
	        }
	        return false;
	    }
}
