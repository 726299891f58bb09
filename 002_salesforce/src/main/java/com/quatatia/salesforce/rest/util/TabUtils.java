/*
 * Decides which Salesforce tabs and download options the UI shows, and whether the current Jira
 * user may see the tabs at all. Each flag method reads its value from zAppProperties on every
 * call, so nothing is cached here. allowDisplayTabsToCurrentUser combines the configured group
 * list with jiraAuthenticationContext for the user and groupManager for membership. The three
 * collaborators are set once in the constructor and never reassigned.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.properties.ZAppProperties;

public class TabUtils extends ZObject {

	private final ZAppProperties zAppProperties;
	private final GroupManager groupManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	
	/****************************************************************************************************************************************************
	 * 																																					*
	 * Constructor 
	 * 																																					*
	 ****************************************************************************************************************************************************/
	public TabUtils(ZAppProperties zAppProperties, GroupManager groupManager, JiraAuthenticationContext jiraAuthenticationContext) {
		this.zAppProperties = zAppProperties;
		this.groupManager = groupManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	/****************************************************************************************************************************************************
	 * 																																					*
	 * Public methods 
	 * 																																					*
	 ****************************************************************************************************************************************************/	
	public boolean displaySalesforceCommentsTab() {
		return zAppProperties.isDisplaySfCommentsTab();
	}

	public boolean displaySalesforceAttachmentsTab() {
		return zAppProperties.isDisplaySfAttachmentsTab();
	}

	public boolean displaySalesforceFeedsTab() {
		return zAppProperties.isDisplaySfFeedsTab();
	}

	public boolean displaySalesforceEmailsTab() {
		return zAppProperties.isDisplaySfEmailsTab();
	}

	/**
	 * With no group list configured, every caller is allowed, anonymous ones included; otherwise a
	 * logged-in member of at least one listed, existing group is required.
	 */
	public boolean allowDisplayTabsToCurrentUser() {
		String groups = allowDisplayCaseTabs();
		// A blank or whitespace-only setting counts as "no restriction", so this returns true
		// before any user lookup.
		if (groups==null || groups.trim().isEmpty()) {
			return true;
		}
		// The list is comma-separated; for example "jira-users, sales" yields "jira-users" and "
		// sales", and the loop trims the second to "sales".
		String[] selectedGroups = groups.split(",");
		ApplicationUser user = jiraAuthenticationContext.getUser();
		// Once a restriction is configured, an anonymous request is always denied.
		if (user == null) {
			return false;
		}
		// The current user is allowed if any of the configured groups exists and contains them
		for (int i=0; i<selectedGroups.length; i++) {
			String group = selectedGroups[i].trim();
			// Configured groups that no longer exist are skipped rather than failing the check,
			// and the first matching group ends the loop.
			if (groupManager.groupExists(group) && groupManager.isUserInGroup(user.getUsername(),group)) {	
				return true;
			}						
		}
		return false;		
	}

	public boolean allowDownloadEmailAttachmentsInFeedsTab() {
		return zAppProperties.isAllowDownloadEmailAttachmentsInFeedsTab();
	}
	
	public boolean allowDownloadFeedsAttachments() {
		return zAppProperties.isAllowDownloadFeedAttachments();
	}
	
	public boolean allowDownloadEmailAttachmentsInEmailsTab() {
		return zAppProperties.isAllowDownloadEmailAttachmentsInEmailsTab();
	}
	
	public boolean allowRenderEmailEmbeddedImagesInEmailsTab() {
		return zAppProperties.isAllowRenderEmbeddedImagesInEmailsTab();
	}	
	
	/****************************************************************************************************************************************************
	 * 																																					*
	 * Private methods 
	 * 																																					*
	 ****************************************************************************************************************************************************/	
	private String allowDisplayCaseTabs() {
		// A missing setting is turned into "" so the caller only has to test for blank.
		String groups = zAppProperties.getAllowDisplaySfObjectTabsToGroups();
		if (groups==null) {
			return "";
		}
		return groups;
	}	
}
