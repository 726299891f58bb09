/*
 * Builds snapshots of the logged-in Jira user and answers the anonymity and admin checks. Each
 * call reads the authentication context afresh, so results reflect the user at call time. Group
 * names come from the group manager only when asked for, and admin status is delegated to the SAL
 * user manager by username.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;

import java.util.HashSet;

public class CurrentUserContextServiceImpl implements CurrentUserContextService {

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final GroupManager groupManager;

    private final UserManager userManager;

    public CurrentUserContextServiceImpl(JiraAuthenticationContext jiraAuthenticationContext, GroupManager groupManager, UserManager userManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.groupManager = groupManager;
        this.userManager = userManager;
    }

    @Override
    public CurrentUserContext getCurrentUserContext() {
        // Skips the group lookup, so groups stay as the new context sets them.
        return getCurrentUserContext(false);
    }

    @Override
    public CurrentUserContext getCurrentUserContext(boolean withGroups) {

        // With no logged-in user, this object is returned as constructed, with none of the fields
        // below set.
        CurrentUserContext currentUserContext = new CurrentUserContext();

        ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();

        if(applicationUser != null){
            currentUserContext.setActive(applicationUser.isActive());
            currentUserContext.setUserName(applicationUser.getUsername());
            currentUserContext.setDisplayName(applicationUser.getDisplayName());
            currentUserContext.setEmail(applicationUser.getEmailAddress());

            if(withGroups){
                // Copying into a HashSet drops duplicate group names and keeps no order.
                currentUserContext.setGroups(new HashSet<String>(groupManager.getGroupNamesForUser(applicationUser)));
            }
        }

        return currentUserContext;
    }

    @Override
    public boolean isAnonymous() {
        return !jiraAuthenticationContext.isLoggedInUser();
    }

    @Override
    public boolean isAdmin() {
        ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();

        // Anonymous callers are never admins, and this check avoids looking up a null username.
        if(applicationUser == null){
            return false;
        }

        return userManager.isAdmin(applicationUser.getUsername());
    }

}
