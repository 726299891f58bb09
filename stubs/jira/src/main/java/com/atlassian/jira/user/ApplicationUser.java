// Stand-in for Jira's ApplicationUser; standin.jira.Users holds the host's users.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    Long getId();

    long getDirectoryId();

    boolean isActive();

    /** The user as the user directory (Crowd) knows it. */
    default User getDirectoryUser() {
        return this::getName;
    }
}
