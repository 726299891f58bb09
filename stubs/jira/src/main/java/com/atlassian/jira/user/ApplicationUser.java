// Stand-in for Jira's ApplicationUser; standin.jira.Users holds the host's users.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    Long getId();

    long getDirectoryId();

    boolean isActive();
}
