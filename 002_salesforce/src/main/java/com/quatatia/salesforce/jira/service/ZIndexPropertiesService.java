package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.jira.service.exception.ZIndexPropertiesServiceException;

/**
 * Writes the relatedSalesforceEntities index property of a Jira issue from its Salesforce entity
 * properties. Overloads taking a user pass it on to the property write; indexedBy, when given, is
 * recorded in the stored value.
 */
public interface ZIndexPropertiesService {

    /**
     * Indexes the relation between the Jira issue and its related Salesforce object ids.
     * @param issueKey
     * @throws ZIndexPropertiesServiceException
     */
    void indexRelatedSfObjectsIds(final String issueKey) throws ZIndexPropertiesServiceException;

    /**
     * Indexes the relation between the Jira issue and its related Salesforce object ids.
     * @param user
     * @param issueKey
     * @throws ZIndexPropertiesServiceException
     */
    void indexRelatedSfObjectsIds(ApplicationUser user, final String issueKey) throws ZIndexPropertiesServiceException;

    /**
     * Indexes the relation between the Jira issue and its related Salesforce object ids.
     * @param issueKey
     * @param indexedBy
     * @throws ZIndexPropertiesServiceException
     */
    void indexRelatedSfObjectsIds(final String issueKey, final String indexedBy) throws ZIndexPropertiesServiceException;

    /**
     * Indexes the relation between the Jira issue and its related Salesforce object ids.
     * @param user
     * @param issueKey
     * @param indexedBy
     * @throws ZIndexPropertiesServiceException
     */
    void indexRelatedSfObjectsIds(ApplicationUser user, final String issueKey, final String indexedBy) throws ZIndexPropertiesServiceException;

}
