/*
 * Binds a priority constant to XML under the root element priority, adding nothing to
 * ZConstantBean.
 */
package com.quatatia.salesforce.rest.beans.constants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind fields directly, bypassing getters and setters.
 */
@XmlRootElement(name = "priority")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZPriorityBean extends ZConstantBean {

}
