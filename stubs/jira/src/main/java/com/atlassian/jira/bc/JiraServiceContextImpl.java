// Stand-in for Jira's JiraServiceContextImpl: a JiraServiceContext for a given user.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * Unlike Jira's class, this stub has no constructor that takes an ErrorCollection, so each context
 * starts with an empty one.
 */
public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;
    private final ErrorCollection errors = new SimpleErrorCollection();

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }

    public ErrorCollection getErrorCollection() {
        return errors;
    }
}
