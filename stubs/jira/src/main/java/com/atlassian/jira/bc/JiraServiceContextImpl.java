// Stand-in for Jira's JiraServiceContextImpl: a JiraServiceContext for a given user.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }
}
