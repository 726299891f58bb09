/*
 * Exposes to a page reached only by GET the stored settings for which Salesforce tabs appear and
 * what those tabs may download or render, each method reading one ZAppProperties value. Two string
 * settings get defaults when unset: the allowed groups become an empty string, and the comment
 * status filter becomes "Both".
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.properties.ZAppProperties;

@SupportedMethods({RequestMethod.GET})
public class CaseTabsConfigurationAction extends JiraWebActionSupport {

    private final ZAppProperties zAppProperties;

    public CaseTabsConfigurationAction(final ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    public boolean displaySalesforceCommentsTab() {
        return zAppProperties.isDisplaySfCommentsTab();
    }

    public boolean displaySalesforceAttachmentsTab() {
        return zAppProperties.isDisplaySfAttachmentsTab();
    }

    public boolean displaySalesforceFeedsTab() {
        return zAppProperties.isDisplaySfFeedsTab();
    }

    public boolean displaySalesforceEmailsTab() {
        return zAppProperties.isDisplaySfEmailsTab();
    }

    // A null stored value becomes an empty string, so the page never receives null; a blank stored
    // value passes through unchanged.
    public String allowDisplayCaseTabs() {
        String groups = zAppProperties.getAllowDisplaySfObjectTabsToGroups();
        if (groups == null) {
            return "";
        }
        return groups;
    }

    // Only null maps to "Both"; any other stored value is returned as is, without a check against
    // a set of known values.
    public String displaySalesforceCommentsByStatus() {
        String status = zAppProperties.getDisplaySfCommentsByStatus();
        if (status == null) {
            return "Both";
        }
        return status;
    }

    public boolean allowDownloadEmailAttachmentsInFeedsTab() {
        return zAppProperties.isAllowDownloadEmailAttachmentsInFeedsTab();
    }

    public boolean allowDownloadFeedsAttachments() {
        return zAppProperties.isAllowDownloadFeedAttachments();
    }

    public boolean allowDownloadEmailAttachmentsInEmailsTab() {
        return zAppProperties.isAllowDownloadEmailAttachmentsInEmailsTab();
    }

    public boolean allowRenderEmailEmbeddedImagesInEmailsTab() {
        return zAppProperties.isAllowRenderEmbeddedImagesInEmailsTab();
    }
}
