package com.quatatia.salesforce.rest.sf.bean;

/**
 * The Salesforce attachment or file to import into an issue: its id, the entity it belongs to,
 * its file name, its object name (Attachment or ContentVersion) and content type.
 */
public class ZSalesforceImportBean {

    private String attachmentId;
    private String entityId;
    private String filename;
    private String attachmentObjName;
    private String contentType;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAttachmentObjName() {
        return attachmentObjName;
    }

    public void setAttachmentObjName(String attachmentObjName) {
        this.attachmentObjName = attachmentObjName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
