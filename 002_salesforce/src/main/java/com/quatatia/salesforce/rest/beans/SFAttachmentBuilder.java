/*
 * Gathers an attachment's fields through chained setters, then build() hands the builder to the
 * SFAttachment constructor and sets derived values on the result: a readable size, several forms
 * of the modified date, and a token. The constructor takes the instance, issue key, entity id and
 * both helpers; the other fields are set fluently before build(). ZFormatUtils does all size and
 * date formatting and HashUtils makes the token, so both must be non-null before build() is
 * called.
 */
package com.quatatia.salesforce.rest.beans;

import com.quatatia.salesforce.rest.util.HashUtils;
import com.quatatia.salesforce.rest.util.ZFormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SFAttachmentBuilder {
   
    private String sfInstance;
    private String entityId;
    private String issueKey;
    private String sfAttachmentId;
    private String filename;
    private String ownerName;
    private String contentType;
    private int size;
    private String formatSize;
    private String type;
    private String modifiedDate;
    /**
     * The trailing Z in this pattern reads a numeric offset such as +0000, not the letter Z, which
     * is why generateModifiedDate rewrites the input before parsing.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    private ZFormatUtils formatUtils;
    private HashUtils hashUtils;    
    
    public SFAttachmentBuilder(String sfInstance, String issueKey, String entityId,
                               ZFormatUtils formatUtils, HashUtils hashUtils) {
        this.sfInstance = sfInstance;
        this.formatUtils = formatUtils;
        this.hashUtils = hashUtils;
        this.issueKey = issueKey;
        this.entityId = entityId;
    }
    
    /**
     * The attachment is created first and then finished in place by the three steps, so the
     * derived values always come from this builder's current fields; an exception from hashing
     * leaves no attachment returned.
     */
    public SFAttachment build() throws Exception {
        final SFAttachment sfAttachment = new SFAttachment(this);
        generateFormatSize(sfAttachment);
        generateModifiedDate(sfAttachment);
        generateToken(sfAttachment);
        return sfAttachment;
    }
    
    /**
     * size defaults to 0 when size() was never called, so that 0 is what gets formatted.
     */
    private void generateFormatSize(final SFAttachment sfAttachment) {
        sfAttachment.setFormatSize(formatUtils.formatSizeValue(this.getSize()));
    }
    
    /**
     * Every output starts empty or 0 and keeps that value when modifiedDate is blank or
     * parseDateTime returns null, so the attachment never gets null date strings.
     */
    private void generateModifiedDate(final SFAttachment sfAttachment) {
        String formatModifiedDate = "";
        String formatModifiedDateTittle = "";
        String iso8601ModifiedDate = "";
        long modDateMilliSecs = 0;
        if (!StringUtils.isBlank(this.modifiedDate)) {
            // Each "Z" becomes "+0000", so an input ending in ".SSSZ" with a literal Z now ends in
            // ".SSS+0000", which the pattern's Z can parse.
            final Date modifiedDateD = formatUtils.parseDateTime(dateTimeFormat, this.modifiedDate.replace("Z", "+0000"));
            if (modifiedDateD != null) {
                formatModifiedDate = formatUtils.formatDatetime(modifiedDateD);
                formatModifiedDateTittle = formatUtils.formatPickerDatetime(modifiedDateD);
                iso8601ModifiedDate = formatUtils.formatISO8601Datetime(modifiedDateD);
                modDateMilliSecs = modifiedDateD.getTime();
            }
        }
        sfAttachment.setFormatModifiedDate(formatModifiedDate);
        sfAttachment.setFormatModifiedDateTittle(formatModifiedDateTittle);
        sfAttachment.setIso8601ModifiedDate(iso8601ModifiedDate);
        sfAttachment.setModifiedDateMilliSecs(modDateMilliSecs);
    }
    
    /**
     * The token depends on seven fields only; owner name, size and modified date are not hashed,
     * so changing them leaves the token as it was.
     */
    private void generateToken(final SFAttachment sfAttachment) throws Exception {
        final String token = hashUtils.hashAttachment(this.getSfInstance(), this.getIssueKey(),
                                                      this.getEntityId(), this.getSfAttachmentId(),
                                                      this.getFilename(), this.getContentType(), this.getType());
        sfAttachment.setToken(token);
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
    
    public String getType() {
        return type;
    }
    
    public String getModifiedDate() {
        return modifiedDate;
    }
    
    /**
     * Each fluent setter replaces one field and returns this builder, so calls can be chained
     * before build().
     */
    public SFAttachmentBuilder sfInstance(String sfInstance) {
        this.sfInstance = sfInstance;
        return this;
    }
    
    public SFAttachmentBuilder entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }
    
    public SFAttachmentBuilder issueKey(String issueKey) {
        this.issueKey = issueKey;
        return this;
    }
    
    public SFAttachmentBuilder sfAttachmentId(String sfAttachmentId) {
        this.sfAttachmentId = sfAttachmentId;
        return this;
    }
    
    public SFAttachmentBuilder filename(String filename) {
        this.filename = filename;
        return this;
    }
    
    public SFAttachmentBuilder ownerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }
    
    public SFAttachmentBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
    
    public SFAttachmentBuilder size(int size) {
        this.size = size;
        return this;
    }
    
    /**
     * Whatever is set here, build() then sets the attachment's format size again from size through
     * formatUtils.
     */
    public SFAttachmentBuilder formatSize(String formatSize) {
        this.formatSize = formatSize;
        return this;
    }
    
    public SFAttachmentBuilder type(String type) {
        this.type = type;
        return this;
    }
    
    public SFAttachmentBuilder modifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }
    
    /**
     * This replaces the helper given to the constructor; hashUtils has no setter and can only be
     * set through the constructor.
     */
    public SFAttachmentBuilder formatUtils(ZFormatUtils formatUtils) {
        this.formatUtils = formatUtils;
        return this;
    }

}
