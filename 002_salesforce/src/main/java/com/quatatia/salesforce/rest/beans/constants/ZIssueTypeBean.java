/*
 * Binds an issue-type constant to XML, adding nothing to what ZConstantBean supplies.
 */
package com.quatatia.salesforce.rest.beans.constants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write fields directly instead of getters and setters.
 */
@XmlRootElement(name = "issueType")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZIssueTypeBean extends ZConstantBean {

}
