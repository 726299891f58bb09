// Stand-in for Jira's JiraAuthenticationContext: the user of the current request (standin.jira.Users).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    boolean isLoggedInUser();

    void setLoggedInUser(ApplicationUser user);
}
