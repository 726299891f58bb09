/*
 * Shared base for issue constants: it has no root element of its own, so a subclass marshalled on
 * its own needs one, while JAXB binds these three fields through field access.
 */
package com.quatatia.salesforce.rest.beans.constants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * What an issue constant (priority, issue type) carries: id, name and description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ZConstantBean {

    /**
     * All three fields are null until set; nothing here checks them.
     */
    @XmlElement
    private String id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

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
}
