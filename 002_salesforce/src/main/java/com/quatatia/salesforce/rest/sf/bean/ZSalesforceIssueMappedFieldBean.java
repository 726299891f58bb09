package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One Jira issue field of a Salesforce issue mapping: its name and, when given, its label.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSalesforceIssueMappedFieldBean {

    @XmlElement
    private String name;

    @XmlElement
    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
