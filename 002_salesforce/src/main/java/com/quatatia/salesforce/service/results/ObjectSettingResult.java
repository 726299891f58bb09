/*
 * Plain bean describing one object's settings within an org: the org's identity and default flag,
 * switches for creating, linking and unlinking, related objects and global actions, and the raw
 * settings JSON. Every field is private, with a plain getter and setter and no default value. Any
 * of them therefore reads null until it is set.
 */
package com.quatatia.salesforce.service.results;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;

import java.util.List;
import java.util.Map;

public class ObjectSettingResult {
    private String orgId;
    private String orgAlias;
    /**
     * Boxed Boolean, like the other flags here, so it has three states: true, false, and null when
     * never set. Unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean orgDefault;
    private Boolean objectCreationEnabled;
    private Boolean objectLinkEnabled;
    private Boolean objectUnlinkEnabled;
    /**
     * String-to-string map stored by reference, with no copy.
     */
    private Map<String, String> configuredConcepts;
    private List<SfObjectResult> integratedObjects;
    private List<GlobalActionResult> globalActions;
    /**
     * Jira's JSONObject, stored by reference, so later changes made by the caller show through the
     * getter.
     */
    private JSONObject objectSettings;
    /**
     * The accessors are named getIsConfiguredObject and setIsConfiguredObject, so JavaBeans
     * introspection reports a property named isConfiguredObject.
     */
    private Boolean isConfiguredObject;

    public Boolean getIsConfiguredObject() {
        return isConfiguredObject;
    }

    public void setIsConfiguredObject(Boolean isConfiguredObject) {
        this.isConfiguredObject = isConfiguredObject;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

    public void setOrgAlias(String orgAlias) {
        this.orgAlias = orgAlias;
    }

    public Boolean getOrgDefault() {
        return orgDefault;
    }

    public void setOrgDefault(Boolean orgDefault) {
        this.orgDefault = orgDefault;
    }

    public Boolean getObjectCreationEnabled() {
        return objectCreationEnabled;
    }

    public void setObjectCreationEnabled(Boolean objectCreationEnabled) {
        this.objectCreationEnabled = objectCreationEnabled;
    }

    public Boolean getObjectLinkEnabled() {
        return objectLinkEnabled;
    }

    public void setObjectLinkEnabled(Boolean objectLinkEnabled) {
        this.objectLinkEnabled = objectLinkEnabled;
    }

    public Boolean getObjectUnlinkEnabled() {
        return objectUnlinkEnabled;
    }

    public void setObjectUnlinkEnabled(Boolean objectUnlinkEnabled) {
        this.objectUnlinkEnabled = objectUnlinkEnabled;
    }

    public Map<String, String> getConfiguredConcepts() {
        return configuredConcepts;
    }

    public void setConfiguredConcepts(Map<String, String> configuredConcepts) {
        this.configuredConcepts = configuredConcepts;
    }

    public List<SfObjectResult> getIntegratedObjects() {
        return integratedObjects;
    }

    public void setIntegratedObjects(List<SfObjectResult> integratedObjects) {
        this.integratedObjects = integratedObjects;
    }

    public List<GlobalActionResult> getGlobalActions() {
        return globalActions;
    }

    public void setGlobalActions(List<GlobalActionResult> globalActions) {
        this.globalActions = globalActions;
    }

    public JSONObject getObjectSettings() {
        return objectSettings;
    }

    public void setObjectSettings(JSONObject objectSettings) {
        this.objectSettings = objectSettings;
    }
}
