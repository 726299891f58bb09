/*
 * Holds one attachment row in two parts: the values the constructor copies from an
 * SFAttachmentBuilder, which are final, and display values that callers fill in afterwards through
 * setters. The builder is read once, at construction, so later changes to it do not reach this
 * object. Until their setters run, the formatted and ISO dates and the token stay null and the
 * millisecond date stays 0, so code that renders or sorts rows has to set them first.
 */
package com.quatatia.salesforce.rest.beans;

/**
 * One Salesforce attachment as the attachments tab lists it: the builder's values plus the
 * formatted size and dates and the download token the builder works out.
 */
public class SFAttachment {

    private final String sfInstance;
    private final String entityId;
    private final String issueKey;
    private final String sfAttachmentId;
    private final String filename;
    private final String ownerName;
    private final String contentType;
    private final int size;
    /**
     * Not final: the constructor takes the builder's formatted size, but setFormatSize may replace
     * it later, so the shown text need not match size after such a call.
     */
    private String formatSize;
    private final String type;
    private final String modifiedDate;
    private String formatModifiedDate;
    private String formatModifiedDateTittle;
    private String iso8601ModifiedDate;
    /**
     * Stays 0 until setModifiedDateMilliSecs runs, so rows never given a time compare as the
     * earliest.
     */
    private long modifiedDateMilliSecs;
    /**
     * Null until setToken runs; the constructor takes nothing for it from the builder.
     */
    private String token;

    /**
     * Copies eleven values from the builder in one pass with no checks, so null builder values
     * stay null here; a null builder throws NullPointerException.
     */
    public SFAttachment(SFAttachmentBuilder builder) {
        this.sfInstance = builder.getSfInstance();
        this.entityId = builder.getEntityId();
        this.issueKey = builder.getIssueKey();
        this.sfAttachmentId = builder.getSfAttachmentId();
        this.filename = builder.getFilename();
        this.ownerName = builder.getOwnerName();
        this.contentType = builder.getContentType();
        this.size = builder.getSize();
        this.formatSize = builder.getFormatSize();
        this.type = builder.getType();
        this.modifiedDate = builder.getModifiedDate();
    }

    public String getSfInstance() {
        return sfInstance;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getSfAttachmentId() {
        return sfAttachmentId;
    }

    public String getFilename() {
        return filename;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getContentType() {
        return contentType;
    }

    public int getSize() {
        return size;
    }

    public String getFormatSize() {
        return formatSize;
    }

    public void setFormatSize(String formatSize) {
        this.formatSize = formatSize;
    }

    public String getType() {
        return type;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public String getFormatModifiedDate() {
        return formatModifiedDate;
    }

    public void setFormatModifiedDate(String formatModifiedDate) {
        this.formatModifiedDate = formatModifiedDate;
    }

    public String getFormatModifiedDateTittle() {
        return formatModifiedDateTittle;
    }

    public void setFormatModifiedDateTittle(String formatModifiedDateTittle) {
        this.formatModifiedDateTittle = formatModifiedDateTittle;
    }

    public String getIso8601ModifiedDate() {
        return iso8601ModifiedDate;
    }

    public void setIso8601ModifiedDate(String iso8601ModifiedDate) {
        this.iso8601ModifiedDate = iso8601ModifiedDate;
    }

    public long getModifiedDateMilliSecs() {
        return modifiedDateMilliSecs;
    }

    public void setModifiedDateMilliSecs(long modifiedDateMilliSecs) {
        this.modifiedDateMilliSecs = modifiedDateMilliSecs;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
