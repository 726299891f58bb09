/*
 * Holds a backup copy of the case-tab display and download settings as plain get/set properties,
 * with no logic beyond storing values. It has eight boolean flags and two free-form String
 * settings. A new instance starts with every flag false and both strings null, so a restore that
 * never calls a setter will read those defaults.
 */
package com.quatatia.salesforce.jira.backup.model;

public class CaseTabsConfigBackup {
    /**
     * Each of the four display flags has an is/set pair, and each one is independent of the others
     * and of the String settings.
     */
    private boolean displaySalesforceCommentsTab;
    private boolean displaySalesforceAttachmentsTab;
    private boolean displaySalesforceFeedsTab;
    private boolean displaySalesforceEmailsTab;
    /**
     * The content of this value is never checked or parsed here, so any string, empty or null, is
     * stored and returned as given.
     */
    private String allowDisplayCaseTabs;
    /**
     * Like allowDisplayCaseTabs, this is an unparsed String passed through unchanged; it stays
     * null until its setter is called.
     */
    private String displaySalesforceCommentsByStatus;
    /**
     * The download flags for the feeds tab and the emails tab are separate fields, so one can be
     * enabled while the other stays false.
     */
    private boolean allowDownloadEmailAttachmentsInFeedsTab;
    private boolean allowDownloadFeedsAttachments;
    private boolean allowDownloadEmailAttachmentsInEmailsTab;
    /**
     * This flag is independent of the emails-tab download flag.
     */
    private boolean allowRenderEmailEmbeddedImagesInEmailsTab;
    
    public boolean isDisplaySalesforceCommentsTab() {
        return displaySalesforceCommentsTab;
    }
    public void setDisplaySalesforceCommentsTab(boolean displaySalesforceCommentsTab) {
        this.displaySalesforceCommentsTab = displaySalesforceCommentsTab;
    }
    public boolean isDisplaySalesforceAttachmentsTab() {
        return displaySalesforceAttachmentsTab;
    }
    public void setDisplaySalesforceAttachmentsTab(boolean displaySalesforceAttachmentsTab) {
        this.displaySalesforceAttachmentsTab = displaySalesforceAttachmentsTab;
    }
    public boolean isDisplaySalesforceFeedsTab() {
        return displaySalesforceFeedsTab;
    }
    public void setDisplaySalesforceFeedsTab(boolean displaySalesforceFeedsTab) {
        this.displaySalesforceFeedsTab = displaySalesforceFeedsTab;
    }
    public boolean isDisplaySalesforceEmailsTab() {
        return displaySalesforceEmailsTab;
    }
    public void setDisplaySalesforceEmailsTab(boolean displaySalesforceEmailsTab) {
        this.displaySalesforceEmailsTab = displaySalesforceEmailsTab;
    }
    
    public String getAllowDisplayCaseTabs() {
        return allowDisplayCaseTabs;
    }
    
    public void setAllowDisplayCaseTabs(String allowDisplayCaseTabs) {
        this.allowDisplayCaseTabs = allowDisplayCaseTabs;
    }
    
    public String getDisplaySalesforceCommentsByStatus() {
        return displaySalesforceCommentsByStatus;
    }
    
    public void setDisplaySalesforceCommentsByStatus(String displaySalesforceCommentsByStatus) {
        this.displaySalesforceCommentsByStatus = displaySalesforceCommentsByStatus;
    }
    
    public boolean isAllowDownloadEmailAttachmentsInFeedsTab() {
        return allowDownloadEmailAttachmentsInFeedsTab;
    }
    
    public void setAllowDownloadEmailAttachmentsInFeedsTab(boolean allowDownloadEmailAttachmentsInFeedsTab) {
        this.allowDownloadEmailAttachmentsInFeedsTab = allowDownloadEmailAttachmentsInFeedsTab;
    }
    
    public boolean isAllowDownloadFeedsAttachments() {
        return allowDownloadFeedsAttachments;
    }
    
    public void setAllowDownloadFeedsAttachments(boolean allowDownloadFeedsAttachments) {
        this.allowDownloadFeedsAttachments = allowDownloadFeedsAttachments;
    }
    
    public boolean isAllowDownloadEmailAttachmentsInEmailsTab() {
        return allowDownloadEmailAttachmentsInEmailsTab;
    }
    
    public void setAllowDownloadEmailAttachmentsInEmailsTab(boolean allowDownloadEmailAttachmentsInEmailsTab) {
        this.allowDownloadEmailAttachmentsInEmailsTab = allowDownloadEmailAttachmentsInEmailsTab;
    }
    
    /**
     * A getter like this returns the primitive false when the setter was never called.
     */
    public boolean isAllowRenderEmailEmbeddedImagesInEmailsTab() {
        return allowRenderEmailEmbeddedImagesInEmailsTab;
    }
    
    public void setAllowRenderEmailEmbeddedImagesInEmailsTab(boolean allowRenderEmailEmbeddedImagesInEmailsTab) {
        this.allowRenderEmailEmbeddedImagesInEmailsTab = allowRenderEmailEmbeddedImagesInEmailsTab;
    }
    
    
}
