/*
 * Binds a project component to an XML element named component by field access: JAXB fills the five
 * private fields directly, and each field that is missing from the input stays null.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A project component: id, name, description, lead and the name of its project.
 */
@XmlRootElement(name = "component")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZComponentBean {

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Holds the lead as a plain name string; the bean carries no other detail of that user.
     */
    @XmlElement
    private String leadUserName;

    @XmlElement
    private String projectName;

    /**
     * The public no-argument constructor is what JAXB calls before it sets the fields when it
     * unmarshals.
     */
    public ZComponentBean() { }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLeadUserName() {
        return leadUserName;
    }

    public void setLeadUserName(String leadUserName) {
        this.leadUserName = leadUserName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
