/*
 * Wraps a map of string keys to string values for JAXB output; the constructor and setter store
 * the given map without copying it.
 */
package com.quatatia.salesforce.rest.sf.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Map;

@XmlAccessorType(XmlAccessType.FIELD)
public class ZMappedFieldResponse {

    /**
     * Field access makes the output name mappedFields, even though the accessors are called
     * getFields and setFields.
     */
    @XmlElement
    private Map<String, String> mappedFields;

    public ZMappedFieldResponse(Map<String, String> fields)
    {
        this.mappedFields = fields;
    }

    public Map<String, String> getFields() {
        return mappedFields;
    }

    public void setFields(Map<String, String> fields) {
        this.mappedFields = fields;
    }
}
