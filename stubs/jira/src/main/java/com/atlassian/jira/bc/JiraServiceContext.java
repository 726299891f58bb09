// Stand-in for Jira's JiraServiceContext: the user a service call acts for.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
