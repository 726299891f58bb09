/*
 * Binds a project's key and name to an XML element named project; JAXB sets both fields directly
 * and leaves either null when the input lacks it.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A project by its key and name.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZProjectBean {

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    /**
     * JAXB needs this constructor to create the bean before filling it.
     */
    public ZProjectBean() { }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
