/*
 * Wraps a JIRA issue as a Hashtable keyed by names from ZJiraListenerConstants, so the issue can
 * be passed wherever a plain map of fields is expected. Scalar setters each put one entry. The
 * component, custom field and attachment methods create a Vector under their list key on first use
 * and append to it afterwards. The version lists are stored whole. Getters cast the stored value
 * and return null for keys never set.
 */
package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A JIRA issue
 *
 */
public class ZIssue extends ZBaseEntity<String> implements Serializable {

    public ZIssue() {
        super();
    }

    /**
     * Initialize Issue With primitive HashMap.
     */
    public ZIssue(Map<String, Object> mapObject) {
        // Copies every entry of the given map. Each getter casts, so a value of another type under
        // a known key fails with ClassCastException when it is read.
        super(mapObject);
    }

    public void setSummary(String summary) {
        // Hashtable refuses null values, so passing null to this or any other plain setter throws
        // NullPointerException instead of clearing the entry.
        this.put(ZJiraListenerConstants.SUMMARY, summary);
    }

    public String getSummary() {
        return (String) this.get(ZJiraListenerConstants.SUMMARY);
    }

    public void setDescription(String description) {
        this.put(ZJiraListenerConstants.DESCRIPTION, description);
    }

    public String getDescription() {
        return (String) this.get(ZJiraListenerConstants.DESCRIPTION);
    }

    public void setAssignee(String assignee) {
        this.put(ZJiraListenerConstants.ASSIGNEE, assignee);
    }

    public String getAssignee() {
        return (String) this.get(ZJiraListenerConstants.ASSIGNEE);
    }

    /**
     * Stored under "reporter".
     */
    public void setReporter(String reporter) {
        this.put(ZJiraListenerConstants.REPORTER, reporter);
    }

    public String getReporter() {
        return (String) this.get(ZJiraListenerConstants.REPORTER);
    }

    public void setProject(String project) {
        this.put(ZJiraListenerConstants.PROJECT, project);
    }

    public String getProject() {
        return (String) this.get(ZJiraListenerConstants.PROJECT);
    }

    public void setType(String type) {
        this.put(ZJiraListenerConstants.TYPE, type);
    }

    public String getType() {
        return (String) this.get(ZJiraListenerConstants.TYPE);
    }

    public void setStatus(String status) {
        this.put(ZJiraListenerConstants.STATUS, status);
    }

    public String getStatus() {
        return (String) this.get(ZJiraListenerConstants.STATUS);
    }

    public void setURL(String url) {
        this.put(ZJiraListenerConstants.URL, url);
    }

    public String getURL() {
        return (String) this.get(ZJiraListenerConstants.URL);
    }

    @SuppressWarnings("unchecked")
    public void addComponent(String componentID) {
        // A null result means no component was added yet. The new Vector is stored before the
        // first add, so it is the same object getComponents returns later.
        Vector<String> components = getComponents();
        if (null == components) {
            components = new Vector<String>();
            this.put(ZJiraListenerConstants.ISSUE_COMPONENTS_LIST, components);
        }
        components.add(componentID);
    }

    @SuppressWarnings("unchecked")
    public void addCustomField(ZCustomField customField) {
        // ZCustomField is itself a Hashtable, so it fits this Vector of Hashtables as a nested
        // map.
        Vector<Hashtable<String, Object>> customFields = getCustomFields();
        if (null == customFields) {
            customFields = new Vector<Hashtable<String, Object>>();
            this.put(ZJiraListenerConstants.ISSUE_CUSTOM_FIELDS_LIST, customFields);
        }
        customFields.add(customField);
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getComponents() {
        // Returns the stored Vector itself, so adding to it changes the issue. The result is null
        // until addComponent runs.
        return (Vector<String>) this.get(ZJiraListenerConstants.ISSUE_COMPONENTS_LIST);
    }

    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> getCustomFields() {
        return (Vector<Hashtable<String, Object>>) this.get(ZJiraListenerConstants.ISSUE_CUSTOM_FIELDS_LIST);
    }

    public void setPriority(String priorityID) {
        this.put(ZJiraListenerConstants.PRIORITY, priorityID);
    }

    public void setResolution(String resolutionID) {
        this.put(ZJiraListenerConstants.RESOLUTION, resolutionID);
    }

    public String getPriority() {
        return (String) this.get(ZJiraListenerConstants.PRIORITY);
    }

    @SuppressWarnings("unchecked")
    public void addAttachment(ZAttachment attachment) {
        // Same lazy creation as for components: after two addAttachment calls, one Vector holds
        // both ZAttachment maps, each keeping its file bytes under "key".
        Vector<Hashtable<String, Object>> attachments = getAttachments();
        if (null == attachments) {
            attachments = new Vector<Hashtable<String, Object>>();
            this.put(ZJiraListenerConstants.ISSUE_ATTACHMENTS_LIST, attachments);
        }
        attachments.add(attachment);
    }

    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> getAttachments() {
        return (Vector<Hashtable<String, Object>>) this.get(ZJiraListenerConstants.ISSUE_ATTACHMENTS_LIST);
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getAffectedVersions() {
        return (Vector<String>) this.get(ZJiraListenerConstants.ISSUE_AFFECTS_VERSIONS_LIST);
    }

    @SuppressWarnings("unchecked")
    public Vector<String> getFixForVersions() {
        return (Vector<String>) this.get(ZJiraListenerConstants.ISSUE_FIX_VERSION_LIST);
    }

    /**
     * Replaces the whole affects-versions list with the given Vector rather than merging, and
     * stores that Vector itself.
     */
    public void setAffectedVersions(Vector<String> versionsIDs) {
        this.put(ZJiraListenerConstants.ISSUE_AFFECTS_VERSIONS_LIST, versionsIDs);
    }

    /**
     * Stores the fix versions of the issue.
     */
    public void getFixForVersions(Vector<String> versionsIDs) {
        // This one-argument overload writes under the fix-versions key that the no-argument
        // getFixForVersions reads back.
        this.put(ZJiraListenerConstants.ISSUE_FIX_VERSION_LIST, versionsIDs);
    }

    public void setDueDate(Date date) {
        // Skips the put because Hashtable would throw on a null value, so a null date leaves any
        // earlier due date in place.
        if (null != date) {
            this.put(ZJiraListenerConstants.ISSUE_DUE_DATE, date);
        }
    }

    public Date getDueDate() {
        return (Date) this.get(ZJiraListenerConstants.ISSUE_DUE_DATE);
    }

    public void setUpdateDate(Date date) {
        // Same guard as setDueDate: setUpdateDate(null) keeps the previous update date.
        if (null != date) {
            this.put(ZJiraListenerConstants.ISSUE_UPDATE_DATE, date);
        }
    }

    public Date getUpdateDate() {
        return (Date) this.get(ZJiraListenerConstants.ISSUE_UPDATE_DATE);
    }
}
