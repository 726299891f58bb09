/*
 * Describes a Jira issue related to a Salesforce record for JAXB as a "relatedIssue" element, with
 * only the annotated fields serialized. One constructor fills it from an id and key, one from a
 * Jira Issue, and one from an issue key plus a Salesforce id. The two that take wasCreated set
 * createdFromEntity only when it is true, so null counts as false. The no-argument constructor
 * leaves every field at its default.
 */
package com.quatatia.salesforce.rest.beans;

import com.atlassian.jira.issue.Issue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "relatedIssue")
@XmlAccessorType(XmlAccessType.NONE)
public class ZRelatedIssueBean {
    @XmlElement
    private String id;
    /**
     * Set only by the three-argument constructor.
     */
    @XmlElement
    private String salesforceId;
    @XmlElement
    private String key;
    @XmlElement
    private boolean createdFromEntity = false;
    @XmlElement
    private boolean createdFromIssue = false;
    /**
     * All three flags start false, and only the setters change createdFromIssue and
     * linkedFromIssue.
     */
    @XmlElement
    private boolean linkedFromIssue = false;

    public ZRelatedIssueBean(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public ZRelatedIssueBean(Issue issue, Boolean wasCreated) {
        this.id = String.valueOf(issue.getId());
        this.key = issue.getKey();
        if (wasCreated != null && wasCreated)
            this.createdFromEntity = true;
    }

    /**
     * Leaves id null and identifies the issue by key and Salesforce id only.
     */
    public ZRelatedIssueBean(String issueKey, String salesforceId, Boolean wasCreated) {
        this.salesforceId = salesforceId;
        this.key = issueKey;
        if (wasCreated != null && wasCreated)
            this.createdFromEntity = true;
    }

    public ZRelatedIssueBean() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isCreatedFromEntity() {
        return createdFromEntity;
    }

    public void setCreatedFromEntity(boolean createdFromEntity) {
        this.createdFromEntity = createdFromEntity;
    }

    public boolean isCreatedFromIssue() {
        return createdFromIssue;
    }

    public void setCreatedFromIssue(boolean createdFromIssue) {
        this.createdFromIssue = createdFromIssue;
    }

    public boolean isLinkedFromIssue() {
        return linkedFromIssue;
    }

    public void setLinkedFromIssue(boolean linkedFromIssue) {
        this.linkedFromIssue = linkedFromIssue;
    }
}
