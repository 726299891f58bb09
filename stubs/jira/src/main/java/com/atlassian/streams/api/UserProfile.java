// Stand-in for activity streams' UserProfile: the user an activity is by.
package com.atlassian.streams.api;

/**
 * Only a username and a full name are kept here; the activity streams UserProfile also offers an
 * email and URIs for a profile page and picture.
 */
public final class UserProfile {
    private final String username;
    private final String fullName;

    private UserProfile(String username, String fullName) {
        this.username = username;
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public static final class Builder {
        private final String username;
        private String fullName;

        public Builder(String username) {
            this.username = username;
        }

        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public UserProfile build() {
            return new UserProfile(username, fullName == null ? username : fullName);
        }
    }
}
