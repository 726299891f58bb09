package com.quatatia.salesforce.jira.service;

/**
 * Reads details of the user making the current request.
 */
public interface CurrentUserContextService {

    /**
     * Returns a wrapper of current user context (user details)
     * Context presents 'as is' user details at the moment when the context has been acquired
     *
     * @return CurrentUserContext
     */
    public CurrentUserContext getCurrentUserContext();

    /**
     * Returns a wrapper of current user context (user details and groups)
     * Context presents 'as is' user details at the moment when the context has been acquired
     *
     * @param withGroups If true, fetches group names and adds it to the context
     * @return CurrentUserContext
     */
    public CurrentUserContext getCurrentUserContext(boolean withGroups);

    /**
     * Checks if current user is anonymous
     *
     * @return Boolean
     */
    public boolean isAnonymous();

    /**
     * Checks if current user is an administrator.
     *
     * @return Boolean
     */
    public boolean isAdmin();

}
