// Stand-in for Jira's JiraServiceContext: the user a service call acts for.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
}
