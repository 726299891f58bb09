/*
 * Declares the configuration queries behind the Salesforce create, link and unlink features. These
 * cover whether each feature is enabled from Salesforce, which concepts and global actions a
 * project and set of user groups may see, and authorization checks at several levels of detail.
 * They also cover reading and updating object settings and looking up relationship fields. Most
 * methods take a ZSfContext and may throw a checked Exception.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.sfObjectSettings.SfObjectFeatureSettingsWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SfObjectConfigService {

    /**
     * Each feature has its own enabled check, separate from the per-project authorization checks
     * further down.
     */
    boolean isCreationFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception;

    boolean isLinkFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception;

    boolean isUnlinkFeatureEnabledFromSalesforce(ZSfContext zSfContext) throws Exception;

    Map<String, String> getConfiguredConcepts(ZSfContext zSfContext) throws Exception;

    /**
     * Creation, link and unlink methods all take a project key.
     */
    Map<String, String> getCreationVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    /**
     * Unlike the concept queries, this returns a list of strings for each key.
     */
    Map<String, List<String>> getCreationVisibleConfiguredGlobalActions(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    Map<String, String> getLinkVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    Map<String, String> getUnlinkVisibleConfiguredConcepts(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    /**
     * Returns the same settings as getAllObjectSettings, but as a wrapper object instead of raw
     * JSON.
     */
    SfObjectFeatureSettingsWrapper getAllObjectSettingsWrapper(final ZSfContext zSfContext) throws Exception;

    JSONObject getAllObjectSettings(ZSfContext zSfContext) throws Exception;

    /**
     * Takes a list of contexts, so one settings object is applied across several contexts in a
     * single call.
     */
    void updateObjectSettings(List<ZSfContext> zSfContexts, JSONObject settings) throws Exception;

    /**
     * Each overload narrows the check further: first the project and groups, then a specific object,
     * then a global action.
     */
    boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception;

    boolean isAuthorizedForCreationObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject, String sfGlobalAction) throws Exception;

    boolean isAuthorizedForLinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    boolean isAuthorizedForLinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception;

    boolean isAuthorizedForUnlinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups) throws Exception;

    boolean isAuthorizedForUnlinkObjects(ZSfContext zSfContext, String project, Set<String> userGroups, String sfObject) throws Exception;

    /**
     * Looks up values for a whole set of object names in one call and returns them keyed by
     * string.
     */
    Map<String, String> getSfObjectRelationshipFields(ZSfContext zSfContext, Set<String> sfObjects) throws Exception;

    boolean isSfObjectIncludedAsReferenceField(final ZSfContext zSfContext, String sfReferenceObject) throws Exception;

}
