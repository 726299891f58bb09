/*
 * Pairs one attachment's Jira and Salesforce sides for JAXB as an "attachment-sync" element: both
 * ids, file name, content type, and each side's size. Each field carries @XmlElement and is
 * serialized directly through field access.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "attachment-sync")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZSyncAttachmentBean {
    
    /**
     * Both ids are strings here, unlike the Long Jira id in the comment bean.
     */
    @XmlElement
    private String jiraId;
    
    @XmlElement
    private String salesforceId;
    
    @XmlElement
    private String fileName;
    
    @XmlElement
    private String contentType;
    
    /**
     * Sizes are kept as text, so comparing jiraSize with salesforceSize as numbers needs parsing
     * first, and an unset size stays null.
     */
    @XmlElement
    private String jiraSize;
    
    @XmlElement
    private String salesforceSize;
    
    /**
     * As a primitive boolean this reads false until set and is never null in the output.
     */
    @XmlElement
    private boolean multipleSFAttachments;
    
    public String getJiraId() {
        return jiraId;
    }
    
    public void setJiraId(String jiraId) {
        this.jiraId = jiraId;
    }
    
    public String getSalesforceId() {
        return salesforceId;
    }
    
    public void setSalesforceId(String salesforceId) {
        this.salesforceId = salesforceId;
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
    
    public String getJiraSize() {
        return jiraSize;
    }
    
    public void setJiraSize(String jiraSize) {
        this.jiraSize = jiraSize;
    }
    
    public String getSalesforceSize() {
        return salesforceSize;
    }
    
    public void setSalesforceSize(String salesforceSize) {
        this.salesforceSize = salesforceSize;
    }
    
    public boolean isMultipleSFAttachments() {
        return multipleSFAttachments;
    }
    
    public void setMultipleSFAttachments(boolean multipleSFAttachments) {
        this.multipleSFAttachments = multipleSFAttachments;
    }
    
}
