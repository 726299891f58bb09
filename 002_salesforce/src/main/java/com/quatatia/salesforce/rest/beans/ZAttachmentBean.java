/*
 * Carries one file as an XML element named attachment; with field access JAXB reads and writes the
 * four private fields directly, so the accessors take no part in binding.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A file with its name, content type and bytes.
 */
@XmlRootElement(name = "attachment")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZAttachmentBean {

    @XmlElement
    private String id;

    @XmlElement
    private String fileName;

    @XmlElement
    private String contentType;

    /**
     * JAXB writes a byte array as base64 text; the getter and setter hand out and keep this same
     * array, so changes to it show in the bean.
     */
    @XmlElement
    private byte[] content;

    public ZAttachmentBean() { }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
