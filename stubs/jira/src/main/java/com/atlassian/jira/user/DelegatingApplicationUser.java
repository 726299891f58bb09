// Stand-in for Jira's DelegatingApplicationUser: a user value (as a user picker field holds) that reads another user.
package com.atlassian.jira.user;

/**
 * Jira's class compares users by key in equals and hashCode, but this stub keeps Object's
 * identity, so two wrappers of one user differ.
 */
public class DelegatingApplicationUser implements ApplicationUser {
    private final ApplicationUser user;

    public DelegatingApplicationUser(ApplicationUser user) {
        this.user = user;
    }

    public String getKey() {
        return user.getKey();
    }

    public String getName() {
        return user.getName();
    }

    public String getUsername() {
        return user.getUsername();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    public Long getId() {
        return user.getId();
    }

    public long getDirectoryId() {
        return user.getDirectoryId();
    }

    public boolean isActive() {
        return user.isActive();
    }
}
