/*
 * A JAXB bean with root element issueMapping that carries a list of
 * ZSalesforceIssueMappedFieldBean entries through field access.
 */
package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "issueMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSalesforceIssueMappingBean {

    /**
     * Written as one mappedFields element per list entry, with the getter and setter passing the
     * list through unchanged.
     */
    @XmlElement
    private List<ZSalesforceIssueMappedFieldBean> mappedFields;

    public List<ZSalesforceIssueMappedFieldBean> getMappedFields() {
        return mappedFields;
    }

    public void setMappedFields(List<ZSalesforceIssueMappedFieldBean> mappedFields) {
        this.mappedFields = mappedFields;
    }
}
