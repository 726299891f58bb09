/*
 * Binds a project version to an XML element named version by field access, so JAXB reads and
 * writes the nine private fields directly and the accessors are not involved in binding. The two
 * booleans default to false and the dates, link and strings to null when the input leaves them
 * out.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.util.Date;

/**
 * A project version: id, name, description, project name, release state and dates, self link.
 */
@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZVersionBean {

    /**
     * The bean does not build this link itself, so it is null unless a caller sets it.
     */
    @XmlElement
    private URI self;

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * The project as a plain string, not a nested project element.
     */
    @XmlElement
    private String project;

    @XmlElement
    private boolean released;

    @XmlElement
    private boolean archived;

    /**
     * JAXB writes java.util.Date values as xsd:dateTime text; a null date is left out of the
     * output.
     */
    @XmlElement
    private Date releaseDate;

    @XmlElement
    private Date startDate;

    public ZVersionBean() { }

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

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
