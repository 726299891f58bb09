/*
 * A mutable holder of the current user's details and group names, filled through setters, with no
 * checks.
 */
package com.quatatia.salesforce.jira.service;

import java.util.HashSet;
import java.util.Set;

/**
 * The logged-in user as the plug-in sees it. An anonymous user keeps the defaults: inactive, no
 * name and no groups.
 */
public class CurrentUserContext {

    private String userName;
    private String displayName;
    private String email;
    private boolean active;
    /**
     * The set starts empty, so a context that is never filled returns an empty set rather than
     * null. setGroups replaces the set itself and can put null back.
     */
    private Set<String> groups = new HashSet<>();

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the stored set itself, so adding to or removing from it changes this context's
     * groups.
     */
    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

}
