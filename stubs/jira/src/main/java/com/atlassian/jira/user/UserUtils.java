// Stand-in for Jira's UserUtils: static look-ups of users.
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;

public final class UserUtils {
    private UserUtils() {
    }

    /** The user with that email address (any case), or null. */
    public static ApplicationUser getUserByEmail(String email) {
        return ComponentAccessor.getUserManager().getAllUsers().stream()
                .filter(user -> user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email)).findFirst().orElse(null);
    }
}
