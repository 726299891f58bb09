/*
 * Mutable bean of one record id, its concept, and three flags set independently through setters.
 * All flags start false, and nothing here keeps them consistent, so any combination, for example
 * issueCreated and objectLinkedFromJira both true, can be stored.
 */
package com.quatatia.salesforce.service.beans;

/**
 * A Salesforce record related to an issue, with how the relation came about.
 */
public class IssueRelatedEntityBean {

    private String id;
    private String concept;
    private boolean issueCreated;
    private boolean objectCreatedFromJira;
    private boolean objectLinkedFromJira;

    /**
     * A fresh bean has a null id and concept and every flag false until the setters run.
     */
    public IssueRelatedEntityBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public boolean isIssueCreated() {
        return issueCreated;
    }

    public void setIssueCreated(boolean issueCreated) {
        this.issueCreated = issueCreated;
    }

    public boolean isObjectCreatedFromJira() {
        return objectCreatedFromJira;
    }

    public void setObjectCreatedFromJira(boolean objectCreatedFromJira) {
        this.objectCreatedFromJira = objectCreatedFromJira;
    }

    public boolean isObjectLinkedFromJira() {
        return objectLinkedFromJira;
    }

    public void setObjectLinkedFromJira(boolean objectLinkedFromJira) {
        this.objectLinkedFromJira = objectLinkedFromJira;
    }

}
