/*
 * A JAXB bean pairing an issue key with an entity id plus a self URI, all written through field
 * access; the no-argument constructor lets JAXB create it when reading.
 */
package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;

/**
 * Shares the root element name salesforceConcept with ZSalesforceConceptBean, so the two give the
 * same root tag in XML.
 */
@XmlRootElement(name = "salesforceConcept")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSalesforceIssueBean {

    @XmlElement
    private URI self;

    @XmlElement
    private String issueKey;

    @XmlElement
    private String entityId;

    public ZSalesforceIssueBean() { }

    public URI getSelf() {
        return self;
    }

    public void setSelf(URI self) {
        this.self = self;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
