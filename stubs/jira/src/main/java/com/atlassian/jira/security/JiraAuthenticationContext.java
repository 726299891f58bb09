// Stand-in for Jira's JiraAuthenticationContext: the user of the current request (standin.jira.Users).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.text.MessageFormat;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    boolean isLoggedInUser();

    void setLoggedInUser(ApplicationUser user);

    /** The user's texts: the host has no language bundles, so a text is its key with the arguments filled in. */
    default I18nHelper getI18nHelper() {
        return (key, arguments) -> MessageFormat.format(key, arguments);
    }
}
