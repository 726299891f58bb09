/*
 * Stores and reads Salesforce-related data as Jira issue entity properties, where the property key
 * carries the entity and org ids and the value carries JSON. Writes go through the setProperty
 * overloads into setPropertyWithUser, which validates with IssuePropertyService and only then
 * saves. Reads start from getPropertyKeys, a sorted key set that hasSfEntities,
 * checkSfEntitiesAndIndexProperty, getSfEntityIds, getCreatedFromEntityId and the deleteAll
 * methods filter further. Issue searches and counts are passed on to JiraJQLService. Every call
 * builds its options from one shared builder with permission checks skipped, and user-less calls
 * act as the context's logged-in user.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityAndIndexPropertyCheckerBean;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.SFEntityPropertyKeyValidator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZIssueEntityPropertyServiceImpl implements ZIssueEntityPropertyService {

    /**
     * Entity keys take the form SF_ENTITY_<entityId> or SF_ENTITY_<entityId>_<orgId>; for entityId
     * "abc" and orgId "xyz" the key is "SF_ENTITY_abc_xyz".
     */
    public static final String SF_ENTITY_KEY_PREFIX = "SF_ENTITY_";
    /**
     * A created-from marker is the key CREATED_FROM_<entityId> with an empty JSON object as its
     * value, so the id lives only in the key.
     */
    public static final String CREATED_FROM_KEY_PREFIX = "CREATED_FROM_";
    /**
     * One fixed key per issue holds the related-entities JSON; checkSfEntitiesAndIndexProperty
     * reports whether it is present.
     */
    public static final String RELATED_SF_PROPERTY_KEY_NAME = "relatedSalesforceEntities";
    /**
     * Passed to JsonUtils.truncateLongStrings in setSfEntityProperty as the length limit, together
     * with the "..." marker below.
     */
    public static final int MAX_ENTITY_PROPERTY_STRING_VAL_LENGTH = 255;
    public static final String MAX_ENTITY_PROPERTY_STRING_VAL_MORE_TEXT = "...";

    private final Logger logger = Logger.getLogger(getClass());

    private final IssuePropertyService issuePropertyService;
    private final EntityPropertyService entityPropertyService;
    /**
     * Shared by all methods; each call runs build() on it for fresh options with permission checks
     * skipped.
     */
    private final EntityPropertyOptions.Builder entityOptionsBuilder;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final JiraJQLService jiraJQLService;
    /**
     * Its validate result is the only test used to decide which property keys count as Salesforce
     * entity keys when reading, counting or collecting ids.
     */
    private final InputValidator sfEntityPropertyKeyValidator;

    public ZIssueEntityPropertyServiceImpl(JiraAuthenticationContext jiraAuthenticationContext, JiraJQLService jiraJQLService,
                                           IssuePropertyService issuePropertyService, EntityPropertyService entityPropertyService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jiraJQLService = jiraJQLService;
        this.issuePropertyService = issuePropertyService;
        this.entityPropertyService = entityPropertyService;
        this.entityOptionsBuilder = new EntityPropertyOptions.Builder().skipPermissionChecks();
        this.sfEntityPropertyKeyValidator = new SFEntityPropertyKeyValidator();
    }

    @Override
    public void setCreatedFromProperty(String issueKey, String entityId) throws ZJiraEntityPropertyException {
        // Goes through the logged-in-user overload, so a blank issue key makes this a silent
        // no-op.
        this.setProperty(issueKey, CREATED_FROM_KEY_PREFIX + entityId, "{}");
    }

    @Override
    public void putRelatedSalesforceEntitiesProperty(String issueKey, JSONObject propertyValue) throws ZJiraEntityPropertyException {
        this.setProperty(issueKey, RELATED_SF_PROPERTY_KEY_NAME, propertyValue.toString());
    }

    @Override
    public void putRelatedSalesforceEntitiesProperty(ApplicationUser user, String issueKey, JSONObject propertyValue) throws ZJiraEntityPropertyException {
        // Same write, but performed with the given user set as the logged-in user for its
        // duration.
        this.setProperty(user, issueKey, RELATED_SF_PROPERTY_KEY_NAME, propertyValue.toString());
    }

    @Override
    public void setSfEntityProperty(String issueKey, String entityId, String orgId, JSONObject propertyValue, Set<String> fieldsToTruncate) throws ZJiraEntityPropertyException {
        // Fix the property values to truncate if it is a string longer than allowed
        JSONObject fixedPropertyValue;
        try {
            // Only the fields named in fieldsToTruncate are handled; a JSONException is wrapped so
            // callers deal with a single exception type.
            fixedPropertyValue = JsonUtils.truncateLongStrings(propertyValue, fieldsToTruncate, MAX_ENTITY_PROPERTY_STRING_VAL_LENGTH, MAX_ENTITY_PROPERTY_STRING_VAL_MORE_TEXT);
        } catch (JSONException e) {
            throw new ZJiraEntityPropertyException("JSON exception trying to truncate long strings in propertyValues values", e);
        }
        // A blank orgId yields the key without the "_" suffix; getSfEntity and
        // deleteSfEntityProperty build keys the same way and must stay in step with this.
        if(StringUtils.isNotBlank(orgId)) {
            this.setProperty(issueKey, SF_ENTITY_KEY_PREFIX + entityId + "_" + orgId, fixedPropertyValue.toString());
        } else {
            this.setProperty(issueKey, SF_ENTITY_KEY_PREFIX + entityId, fixedPropertyValue.toString());
        }
    }

    /**
     * A blank issueKey or propertyKey skips the write without an error; otherwise it writes as
     * whoever is currently logged in.
     */
    private void setProperty(String issueKey, String propertyKey, String propertyValue) throws ZJiraEntityPropertyException {
        if (StringUtils.isNotBlank(issueKey) && StringUtils.isNotBlank(propertyKey)) {
            this.logger.debug("Setting entity property: " + propertyKey + " to issue: " + issueKey);
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            this.setPropertyWithUser(user, issueKey, propertyKey, propertyValue);
        }
    }

    /**
     * Same blank-input rule as the overload above; the finally block restores the previous user
     * even when validation fails and an exception is thrown.
     */
    private void setProperty(ApplicationUser user, String issueKey, String propertyKey, String propertyValue) throws ZJiraEntityPropertyException {
        if (StringUtils.isNotBlank(issueKey) && StringUtils.isNotBlank(propertyKey)) {
            logger.debug("Setting entity property: " + propertyKey + " to issue: " + issueKey);
            // The given user becomes the context's logged-in user during the write, so calls made
            // in it that read getLoggedInUser act as this user; the previous user is restored after.
            ApplicationUser previousUser = jiraAuthenticationContext.getLoggedInUser();
            jiraAuthenticationContext.setLoggedInUser(user);
            try {
                setPropertyWithUser(user, issueKey, propertyKey, propertyValue);
            } finally {
                jiraAuthenticationContext.setLoggedInUser(previousUser);
            }
        }
    }

    /**
     * Validation must pass before setProperty is called with its result; on failure all messages
     * are logged but only the first one, taken through a list copy of the collection, becomes the
     * exception message.
     */
    private void setPropertyWithUser(ApplicationUser user, String issueKey, String propertyKey, String propertyValue) throws ZJiraEntityPropertyException {
        IssuePropertyService.SetPropertyValidationResult validation = issuePropertyService.validateSetProperty(user, issueKey, new EntityPropertyService.PropertyInput(propertyValue, propertyKey), entityOptionsBuilder.build());
        if(!validation.getErrorCollection().hasAnyErrors()) {
            issuePropertyService.setProperty(user, validation);
        } else {
            logger.error("Failed at setting Property " + propertyKey + " to Issue " + issueKey + ". " + validation.getErrorCollection().getErrorMessages());
            throw new ZJiraEntityPropertyException(new ArrayList<>(validation.getErrorCollection().getErrorMessages()).get(0));
        }
    }

    @Override
    public Set<String> getPropertyKeys(String issueKey) {
        // Keys are read as the logged-in user with permission checks skipped in the options.
        IssuePropertyService.PropertyKeys<Issue> result = issuePropertyService.getPropertiesKeys(jiraAuthenticationContext.getLoggedInUser(), issueKey, entityOptionsBuilder.build());

        // Returns a sorted copy; on an error it returns an empty set and logs only at debug, so
        // callers cannot tell a failed lookup from an issue with no properties.
        if(!result.getErrorCollection().hasAnyErrors() && !result.getKeys().isEmpty()) {
            return new TreeSet<>(result.getKeys());
        } else {
            if(result.getErrorCollection().hasAnyErrors()) {
                this.logger.debug(result.getErrorCollection().getErrorMessages());
            }
            return new TreeSet<>();
        }
    }

    @Override
    public boolean hasSfEntities(String issueKey) {
        // Stops at the first key the validator accepts.
        Set<String> entityProperties = this.getPropertyKeys(issueKey);
        for (String propertyKey : entityProperties) {
            if(this.sfEntityPropertyKeyValidator.validate(propertyKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SfEntityAndIndexPropertyCheckerBean checkSfEntitiesAndIndexProperty(String issueKey) {
        SfEntityAndIndexPropertyCheckerBean sfEntityCheckerBean = new SfEntityAndIndexPropertyCheckerBean();
        Set<String> entityProperties = this.getPropertyKeys(issueKey);
        // The two flags are set independently; a bean with both false means neither kind of
        // property was found.
        if(entityProperties.contains(ZIssueEntityPropertyServiceImpl.RELATED_SF_PROPERTY_KEY_NAME)) {
            sfEntityCheckerBean.setRelatedSFEntitiesPresent(true);
        }

        // Only presence matters, so the loop stops at the first matching key.
        for (String propertyKey : entityProperties) {
            if(this.sfEntityPropertyKeyValidator.validate(propertyKey)) {
                sfEntityCheckerBean.setSomeSfEntityPresent(true);
                break;
            }
        }
        return sfEntityCheckerBean;
    }

    @Override
    public Set<SfEntityId> getSfEntityIds(String issueKey) {
        Set<String> entityProperties = this.getPropertyKeys(issueKey);
        // TreeSet orders and deduplicates ids by SfEntityId's own comparison, parsing each
        // accepted key with SfEntityId.newInstance.
        Set<SfEntityId> sfEntityIds = new TreeSet<>();
        for (String propertyKey : entityProperties) {
            if(this.sfEntityPropertyKeyValidator.validate(propertyKey)) {
                sfEntityIds.add(SfEntityId.newInstance(propertyKey));
            }
        }
        return sfEntityIds;
    }

    @Override
    public Set<String> getOrgIds(String issueKey) {
        // Several entities in the same org collapse to one org id in the returned set.
        Set<SfEntityId> sfEntityIds = this.getSfEntityIds(issueKey);
        Set<String> orgIds = new TreeSet<>();
        sfEntityIds.forEach(sf -> {
            orgIds.add(sf.getOrgId());
        });
        return orgIds;
    }

    @Override
    public List<SfEntity> getSfEntities(Long issueId) {
        List<SfEntity> sfEntities = new ArrayList<>();
        // Looks up by numeric issue id through EntityPropertyService rather than by key; values
        // that are not valid JSON are logged and skipped, so the list can be shorter than the
        // number of matching keys.
        List<EntityProperty> entityProperties = entityPropertyService.getProperties(this.jiraAuthenticationContext.getLoggedInUser(), issueId);
        entityProperties.forEach(ep -> {
            String key = ep.getKey();
            if(sfEntityPropertyKeyValidator.validate(key)) {
                try {
                    sfEntities.add(new SfEntity(SfEntityId.newInstance(ep.getKey()), new JSONObject(ep.getValue())));
                } catch (JSONException jsonException) {
                    logger.warn("Failed to parse value for key=" + ep.getKey(), jsonException);
                }
            }
        });
        return sfEntities;
    }

    @Override
    public SfEntity getSfEntity(String issueKey, String orgId, String entityId) {
        // The key is built as in setSfEntityProperty: "_" and the org id are added only when
        // orgId is not blank.
        String propertyKey = StringUtils.isNotBlank(orgId) ? SF_ENTITY_KEY_PREFIX + entityId + "_" + orgId : SF_ENTITY_KEY_PREFIX + entityId;
        // Returns null when the property is missing, blank, unreadable, or not valid JSON.
        String property = this.getPropertyValue(issueKey, propertyKey);
        if(StringUtils.isNotBlank(property)) {
            try {
                return new SfEntity(SfEntityId.newInstance(propertyKey), new JSONObject(property));
            } catch (JSONException jsonException) {
                logger.warn("Failed to parse value for key=" + propertyKey, jsonException);
                return null;
            }
        }
        return null;
    }

    @Override
    public String getCreatedFromEntityId(String issueKey) {
        // Keys come back sorted, so if several created-from markers exist the first one in sort
        // order wins.
        Set<String> propertyKeysSet = this.getPropertyKeys(issueKey);
        String sfEntityId = null;
        for(String propertyKey: propertyKeysSet) {
        	if(propertyKey.startsWith(ZIssueEntityPropertyServiceImpl.CREATED_FROM_KEY_PREFIX)) {
        		// replace removes every occurrence of the prefix, not only the leading one; for
        		// "CREATED_FROM_abc" the result is "abc".
        		sfEntityId = propertyKey.replace(ZIssueEntityPropertyServiceImpl.CREATED_FROM_KEY_PREFIX, "");
        		break;
        	}
        }
        return sfEntityId;
    }

    @Override
    public Set<ZRelatedIssueBean> getIssuesCreatedFromEntity(String entityId, String orgId) throws SearchException {
        // entityId must be non-null because equals is called on it; each found issue costs one
        // more key lookup, and only the entity id, not the org id, decides the created-from flag.
        Set<ZRelatedIssueBean> issuesbyEntity = this.jiraJQLService.findLinkedIssueByEntityIdOrgId(entityId, orgId);
        for (ZRelatedIssueBean zIssuesByEntity : issuesbyEntity) {
            String sfEntityId = this.getCreatedFromEntityId(zIssuesByEntity.getKey());
            if(entityId.equals(sfEntityId)) {
                zIssuesByEntity.setCreatedFromEntity(true);
            }
        }
        return issuesbyEntity;
    }

    @Override
    public String getPropertyValue(String issueKey, String propertyKey) {
        // Returns null both when the property is absent and when the lookup reports errors; errors
        // are logged at warn.
        IssuePropertyService.PropertyResult result = issuePropertyService.getProperty(jiraAuthenticationContext.getLoggedInUser(), issueKey, propertyKey);
        if(!result.getErrorCollection().hasAnyErrors()) {
            if(!result.getEntityProperty().isEmpty()) {
                return result.getEntityProperty().get().getValue();
            }
        } else {
            this.logger.warn("Cannot get property " + propertyKey + " of issue " + issueKey + ". " + String.valueOf(result.getErrorCollection().getErrorMessages()));
        }
        return null;
    }

    @Override
    public Set<String> findLinkedIssuesByProject(String projectKey) throws SearchException {
        return this.jiraJQLService.findLinkedIssueByProjectKey(projectKey);
    }

    @Override
    public Set<String> findLinkedIssuesByProjectOrgId(String projectKey, String orgId) throws SearchException {
        return this.jiraJQLService.findLinkedIssueByProjectOrgId(projectKey, orgId);
    }

    @Override
    public Set<String> findLinkedIssuesByOrgId(String orgId) throws SearchException {
        // Delegates with a null project key and the given org id.
        return findLinkedIssuesByProjectOrgId(null, orgId);
    }

    @Override
    public Set<String> findLinkedIssuesByProjectSFObjectPrefix(String projectKey, String sfObjectPrefix) throws SearchException {
        return this.jiraJQLService.findLinkedIssueBySFObjectPrefix(projectKey, sfObjectPrefix);
    }


    @Override
    public int countLinkedSfEntitiesForContexts(List<ZSfContext> zSfContexts, String issueKey) {
        Set<SfEntityId> sfEntities = this.getSfEntityIds(issueKey);
        // Returns early when the issue has no entity keys, skipping the context list entirely.
        if(sfEntities.isEmpty()) {
            return 0;
        }
        AtomicInteger countAux = new AtomicInteger();
        try {
            // Counts the issue's entities whose org id matches any given context's org id; if
            // anything throws, the failure is logged and the count reached so far is returned.
            Set<String> activeOrgIds = zSfContexts.stream().map(ZSfContext::getOrgId).collect(Collectors.toSet());
            sfEntities.forEach(sfEntity -> {
                if(activeOrgIds.contains(sfEntity.getOrgId())) {
                    countAux.getAndIncrement();
                }
            });
        } catch(Exception exception) {
            this.logger.warn("Cannot count Salesforce Links for " + issueKey, exception);
        }
        return countAux.get();
    }

	@Override
	public Long countLinkedIssuesByProjectKey(String projectKey) throws SearchException {
		return this.jiraJQLService.countLinkedIssuesByProjectKey(projectKey);
	}

    /**
     * Delete a IssuePropertyKey in a Jira Issue
     */
    @Override
    public void delete(String issueKey, String propertyKey) throws ZJiraEntityPropertyException {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        // Deletes as the current logged-in user.
        this.delete(user, issueKey, propertyKey);
    }

    @Override
    public void delete(ApplicationUser user, String issueKey, String propertyKey) throws ZJiraEntityPropertyException {
        // Unlike setProperty with a user, this does not swap the logged-in user; the exception
        // message includes every validation error.
        IssuePropertyService.DeletePropertyValidationResult deleteValidation = issuePropertyService.validateDeleteProperty(user, issueKey, propertyKey, entityOptionsBuilder.build());
        if(!deleteValidation.getErrorCollection().hasAnyErrors()) {
            issuePropertyService.deleteProperty(user, deleteValidation);
        } else {
            String message = "Cannot delete property " + propertyKey + " of issue " + issueKey + ". " + String.valueOf(deleteValidation.getErrorCollection().getErrorMessages());
            logger.warn(message);
            throw new ZJiraEntityPropertyException(message);
        }
    }

    @Override
    public void deleteSfEntityProperty(String issueKey, String entityId, String orgId) throws ZJiraEntityPropertyException {
        // Builds the key exactly as setSfEntityProperty does, including the no-suffix form for a
        // blank orgId.
        this.delete(issueKey, StringUtils.isNotBlank(orgId) ? SF_ENTITY_KEY_PREFIX + entityId + "_" + orgId : SF_ENTITY_KEY_PREFIX + entityId);
    }

    /**
     * Delete all properties whose key ends with the given Org id in mentioned Issues
     */
    @Override
    public void deleteAll(List<String> issueKeys, String orgId) {
        for (String issueKey : issueKeys) {
            // Iterates over a list of keys taken before any delete, so removals do not affect the
            // loop.
            List<String> propertyKeys = new LinkedList<String>(this.getPropertyKeys(issueKey));
            for (String propertyKey : propertyKeys) {
                // Any key whose end matches is removed, including created-from or related-entities
                // keys; an empty orgId matches every key.
                if (propertyKey.endsWith(orgId)) {
                    try {
                        delete(issueKey, propertyKey);
                    } catch (ZJiraEntityPropertyException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Delete all properties in a list of Jira issues
     */
    @Override
    public void deleteAll(List<String> issueKeys) {
        // Removes every property on each issue, Salesforce-related or not, as the logged-in user.
        for (String issueKey : issueKeys) {
            List<String> propertyKeys = new LinkedList<String>(this.getPropertyKeys(issueKey));
            for (String propertyKey : propertyKeys) {
                try {
                    delete(issueKey, propertyKey);
                } catch (ZJiraEntityPropertyException e) {
                    // Failures are logged per key and do not stop the remaining deletes.
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
