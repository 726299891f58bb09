/*
 * A JAXB bean with root element salesforceConcept whose five fields are written through field
 * access, so renaming an accessor does not change the output. The public no-argument constructor
 * lets JAXB create instances when reading.
 */
package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;

@XmlRootElement(name = "salesforceConcept")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSalesforceConceptBean {

    /**
     * Kept as a URI, so callers must hand over a parsed URI rather than raw text.
     */
    @XmlElement
    private URI self;

    @XmlElement
    private String name;

    @XmlElement
    private String metadata;

    /**
     * Held as one opaque string; no ordering it may describe is parsed or checked in this class.
     */
    @XmlElement
    private String propertiesOrder;

    @XmlElement
    private String schema;

    public ZSalesforceConceptBean() { }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMetadata() {
        return this.metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public URI getSelf() {
        return self;
    }

    public void setSelf(URI self) {
        this.self = self;
    }

    public String getPropertiesOrder() {
        return propertiesOrder;
    }

    public void setPropertiesOrder(String propertiesOrder) {
        this.propertiesOrder = propertiesOrder;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
