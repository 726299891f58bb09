package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityAndIndexPropertyCheckerBean;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;

import java.util.List;
import java.util.Set;

/**
 * Issue entity properties that link Jira issues to Salesforce entities.
 * ZIndexPropertiesServiceImpl deletes by the key "relatedSalesforceEntities" and may write that
 * property with a null value. It also needs every element of getSfEntityIds to carry a non-blank
 * org id, or indexing fails. getSfEntities takes the numeric issue id;
 * the adapter passes Issue.getId().
 */
public interface ZIssueEntityPropertyService {

    /**
     * This method will set the createdFrom property
     * @param issueKey
     * @param sfObjectId
     * @throws ZJiraEntityPropertyException
     */
    void setCreatedFromProperty(final String issueKey, final String sfObjectId) throws
            ZJiraEntityPropertyException;

    /**
     * This method will set the relatedSalesforceEntities property
     * @param issueKey
     * @param relatedSfObjectsEntityProperty
     * @throws ZJiraEntityPropertyException
     */
    void putRelatedSalesforceEntitiesProperty(final String issueKey, JSONObject relatedSfObjectsEntityProperty) throws
            ZJiraEntityPropertyException;

    /**
     * This method will set the relatedSalesforceEntities property
     * @param user
     * @param issueKey
     * @param createRelatedSfObjectsProperty
     * @throws ZJiraEntityPropertyException
     */
    void putRelatedSalesforceEntitiesProperty(ApplicationUser user, final String issueKey, JSONObject createRelatedSfObjectsProperty) throws
            ZJiraEntityPropertyException;

    /**
     * This method will set the a Salesforce object property
     * @param issueKey
     * @param entityId
     * @param orgId
     * @param propertyJSONValue
     * @param fieldsToTruncate
     * @throws ZJiraEntityPropertyException
     */
    void setSfEntityProperty(
            final String issueKey, final String entityId, final String orgId, final JSONObject propertyJSONValue,
            Set<String> fieldsToTruncate) throws
            ZJiraEntityPropertyException;

    /**
     * Returns the entity property keys of the given issue
     * @param issueKey
     * @return
     */
    Set<String> getPropertyKeys(String issueKey);

    /**
     * Checks whether the issue with the given key has Salesforce entity properties
     * @param issueKey
     * @return
     */
    boolean hasSfEntities(String issueKey);

    /**
     * Checks whether the issue with the given key has Salesforce entity properties and the index property
     * @param issueKey
     * @return
     */
    SfEntityAndIndexPropertyCheckerBean checkSfEntitiesAndIndexProperty(String issueKey);

    /**
     * The method will return a list of Salesforce ids related to a jira issue
     * @param issueKey
     * @return
     */
    Set<SfEntityId> getSfEntityIds(String issueKey);

    /**
     * Returns the Salesforce org ids related to the given issue
     * @param issueKey
     * @return
     */
    Set<String> getOrgIds(String issueKey);

    /**
     * The method will return a list of Salesforce entities related to a jira issue
     * @param issueId the issue id
     * @return
     */
    List<SfEntity> getSfEntities(final Long issueId);

    /**
     * Counts the Salesforce entities linked to the given issue for the given contexts
     * @return
     */
    int countLinkedSfEntitiesForContexts(List<ZSfContext> zSfContexts, String issueKey);

    /**
     * Return the salesforce object data according to the given issue key and a salesforce object id
     * @param issueKey
     * @param orgId
     * @param sfObjectId
     * @return
     */
    SfEntity getSfEntity(String issueKey, String orgId, String sfObjectId);

    /**
     * This method will return de entity id of the salesforce entity that created the given issue
     * @param issueKey
     * @return
     */
    String getCreatedFromEntityId(String issueKey);

    /**
     * This method will return the issues created from the given Salesforce entity
     * @param sfObjectId
     * @param orgId
     * @return
     * @throws SearchException
     */
    Set<ZRelatedIssueBean> getIssuesCreatedFromEntity(String sfObjectId, String orgId) throws SearchException;

    String getPropertyValue(String key, String propertyKey);

    Set<String> findLinkedIssuesByProject(final String key) throws SearchException;

    Set<String> findLinkedIssuesByProjectOrgId(final String key, final String orgId) throws SearchException ;

    Set<String> findLinkedIssuesByOrgId(String orgId) throws SearchException ;

    Set<String> findLinkedIssuesByProjectSFObjectPrefix(final String key, final String sfObjectPrefix) throws
            SearchException ;

    Long countLinkedIssuesByProjectKey(final String projectKey) throws SearchException;


    /**
     * This method will delete the entity property with the given key
     * @param issueKey
     * @param propertyKey
     * @throws ZJiraEntityPropertyException
     */
    void delete(final String issueKey, final String propertyKey) throws ZJiraEntityPropertyException;

    /**
     * This method will delete the entity property with the given key
     * @param user
     * @param issueKey
     * @param propertyKey
     * @throws ZJiraEntityPropertyException
     */
    void delete(ApplicationUser user, final String issueKey, final String propertyKey) throws
            ZJiraEntityPropertyException;

    /**
     * This method will delete the Salesforce properties
     * @param issueKey
     * @param entityId
     * @param orgId
     * @throws ZJiraEntityPropertyException
     */
    void deleteSfEntityProperty(final String issueKey, final String entityId, final String orgId) throws
            ZJiraEntityPropertyException;


    void deleteAll(List<String> issueKeys, String orgId);


    void deleteAll(List<String> issueKeys);

}
