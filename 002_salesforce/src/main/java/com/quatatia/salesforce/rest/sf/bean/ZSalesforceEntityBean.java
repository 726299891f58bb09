/*
 * Binds one Salesforce entity to an XML element named salesforceEntity by field access; JAXB sets
 * its six private fields directly after the no-argument constructor runs, and a missing field
 * stays null.
 */
package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;

/**
 * A Salesforce entity: its id, concept, url and JSON content, and the issue created from it.
 */
@XmlRootElement(name = "salesforceEntity")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSalesforceEntityBean {

    @XmlElement
    private URI self;

    @XmlElement
    private String id;

    @XmlElement
    private String conceptName;

    /**
     * A string, unlike self, which is a URI; the two are filled independently.
     */
    @XmlElement
    private String url;

    /**
     * Carried as one opaque string: the bean neither parses nor checks the JSON, so malformed text
     * passes through unchanged.
     */
    @XmlElement
    private String jsonContent;

    /**
     * A plain string; it stays null when no issue has been set.
     */
    @XmlElement
    private String createdIssue;

    public ZSalesforceEntityBean() { }

    public URI getSelf() {
        return self;
    }

    public void setSelf(URI self) {
        this.self = self;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConceptName() {
        return conceptName;
    }

    public void setConceptName(String conceptName) {
        this.conceptName = conceptName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    public void setJsonContent(String jsonContent) {
        this.jsonContent = jsonContent;
    }

    public String getCreatedIssue() {
        return createdIssue;
    }

    public void setCreatedIssue(String createdIssue) {
        this.createdIssue = createdIssue;
    }
}
