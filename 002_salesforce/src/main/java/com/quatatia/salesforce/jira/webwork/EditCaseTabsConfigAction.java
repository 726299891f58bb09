/*
 * Shows and saves the options for the Salesforce case tabs: which tabs appear, which groups may
 * see them, the comments status filter, and attachment and embedded-image options. doExecute()
 * loads the stored values into the fields unless actionForm is "save". On save it writes the
 * request-bound fields to ZAppProperties and redirects to the tabs configuration page. The
 * allowed-groups value is reduced to groups the current user belongs to before saving. Stored
 * values are read through methods inherited from CaseTabsConfigurationAction.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EditCaseTabsConfigAction extends CaseTabsConfigurationAction
{
    private final ZAppProperties zAppProperties;
    private GroupManager groupManager;

    /**
     * Only "save", matched ignoring case, persists the settings. Null or any other value loads the
     * stored settings for display.
     */
    private String actionForm;

    /**
     * An unchecked HTML checkbox sends no parameter, so its setter is not called and the false
     * default is what gets saved.
     */
    private boolean displaySalesforceCommentsTab = false;
    private boolean displaySalesforceAttachmentsTab = false;
    private boolean displaySalesforceFeedsTab = false;
    private boolean displaySalesforceEmailsTab = false;
    private String allowDisplayCaseTabs;
    private String displaySalesforceCommentsByStatus;
    private boolean allowDownloadEmailAttachmentsInFeedsTab = false;
    private boolean allowDownloadFeedsAttachments = false;
    private boolean allowDownloadEmailAttachmentsInEmailsTab = false;
    private boolean allowRenderEmailEmbeddedImagesInEmailsTab = false;
    private final CurrentUserContextService currentUserContextService;

    public EditCaseTabsConfigAction(ZAppProperties zAppProperties, GroupManager groupManager, CurrentUserContextService currentUserContextService){
        super(zAppProperties);
        this.zAppProperties = zAppProperties;
        this.groupManager = groupManager;
        this.currentUserContextService = currentUserContextService;
    }

    @Override
    protected void doValidation() {
        super.doValidation();
    }

    /**
     * The XSRF requirement covers both the load path and the save path.
     */
    @RequiresXsrfCheck
    protected String doExecute() throws Exception
    {
        if(!"save".equalsIgnoreCase(getActionForm())) {

            // On the load path, values bound from the request are replaced by the stored ones.
            displaySalesforceCommentsTab = displaySalesforceCommentsTab();
            displaySalesforceAttachmentsTab = displaySalesforceAttachmentsTab();
            displaySalesforceFeedsTab = displaySalesforceFeedsTab();
            displaySalesforceEmailsTab = displaySalesforceEmailsTab();
            allowDisplayCaseTabs = allowDisplayCaseTabs();
            displaySalesforceCommentsByStatus = displaySalesforceCommentsByStatus();
            allowDownloadEmailAttachmentsInFeedsTab = allowDownloadEmailAttachmentsInFeedsTab();
            allowDownloadFeedsAttachments = allowDownloadFeedsAttachments();
            allowDownloadEmailAttachmentsInEmailsTab = allowDownloadEmailAttachmentsInEmailsTab();
            allowRenderEmailEmbeddedImagesInEmailsTab = allowRenderEmailEmbeddedImagesInEmailsTab();

            return SUCCESS;
        }

        // Save the submitted settings, keeping only groups the current user belongs to
        Set<String> currentUserGroups = currentUserContextService.getCurrentUserContext(true).getGroups();
        // For example, the input "dev, admins ,ops" from a user in groups dev and ops is saved as
        // "dev, ops". Groups the user does not belong to are dropped even if they exist.
        String sanitizedAllowDisplayCaseTabs = sanitizeGroupsUsingContext(allowDisplayCaseTabs, currentUserGroups);

        this.zAppProperties.setDisplaySfCommentsTab(displaySalesforceCommentsTab);
        this.zAppProperties.setDisplaySfAttachmentsTab(displaySalesforceAttachmentsTab);
        this.zAppProperties.setDisplaySfFeedsTab(displaySalesforceFeedsTab);
        this.zAppProperties.setDisplaySfEmailsTab(displaySalesforceEmailsTab);
        this.zAppProperties.setAllowDisplaySfObjectTabsToGroups(sanitizedAllowDisplayCaseTabs);

        // Uses the inherited method rather than the submitted field. The status filter is saved
        // only when that method reports the comments tab on; otherwise the previously stored
        // filter is kept.
        if(displaySalesforceCommentsTab()){
            this.zAppProperties.setDisplaySfCommentsByStatus(displaySalesforceCommentsByStatus);
        }
        this.zAppProperties.setAllowDownloadEmailAttachmentsInFeedsTab(allowDownloadEmailAttachmentsInFeedsTab);
        this.zAppProperties.setAllowDownloadFeedAttachments(allowDownloadFeedsAttachments);
        this.zAppProperties.setAllowDownloadEmailAttachmentsInEmailsTab(allowDownloadEmailAttachmentsInEmailsTab);
        this.zAppProperties.setAllowRenderEmbeddedImagesInEmailsTab(allowRenderEmailEmbeddedImagesInEmailsTab);

        return getRedirect("ZTabsConfiguration.jspa");
    }

    public Collection<String> getJiraGroups()
    {
        // Lists every group in Jira for the form, unfiltered. Filtering to the user's own groups
        // happens only on save.
        Collection<Group> groupList = groupManager.getAllGroups();
        Collection<String> groups = new ArrayList<String>();
        for(Group group:groupList){
            groups.add(group.getName());
        }
        return groups;
    }

    private String sanitizeGroupsUsingContext(String input, Set<String> groupList) {
        // An empty input, or a user with no groups, yields an empty string. That clears the
        // allowed groups on save.
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        if (groupList == null || groupList.isEmpty()) {
            return "";
        }

        // Parts are split on commas, trimmed and kept in their input order. Duplicates are kept.
        String[] values = input.split(",");
        String[] sanitizedValues = Arrays.stream(values)
                .map(String::trim)
                .filter(item -> groupList.contains(item.trim()))
                .toArray(String[]::new);

        return StringUtils.join(sanitizedValues, ", ");
    }

    public String getActionForm() {
        return actionForm;
    }

    public void setActionForm(String actionForm) {
        this.actionForm = actionForm;
    }


    public void setDisplaySalesforceCommentsTab(boolean displaySalesforceCommentsTab) {
        this.displaySalesforceCommentsTab = displaySalesforceCommentsTab;
    }


    public void setDisplaySalesforceAttachmentsTab(boolean displaySalesforceAttachmentsTab) {
        this.displaySalesforceAttachmentsTab = displaySalesforceAttachmentsTab;
    }


    public void setDisplaySalesforceFeedsTab(boolean displaySalesforceFeedsTab) {
        this.displaySalesforceFeedsTab = displaySalesforceFeedsTab;
    }


    public void setDisplaySalesforceEmailsTab(boolean displaySalesforceEmailsTab) {
        this.displaySalesforceEmailsTab = displaySalesforceEmailsTab;
    }


    public void setAllowDisplayCaseTabs(String allowDisplayCaseTabs) {
        this.allowDisplayCaseTabs = allowDisplayCaseTabs;
    }


    public void setDisplaySalesforceCommentsByStatus(String displaySalesforceCommentsByStatus) {
        this.displaySalesforceCommentsByStatus = displaySalesforceCommentsByStatus;
    }



    public void setAllowDownloadEmailAttachmentsInFeedsTab(boolean allowDownloadEmailAttachmentsInFeedsTab) {
        this.allowDownloadEmailAttachmentsInFeedsTab = allowDownloadEmailAttachmentsInFeedsTab;
    }


    public void setAllowDownloadFeedsAttachments(boolean allowDownloadFeedsAttachments) {
        this.allowDownloadFeedsAttachments = allowDownloadFeedsAttachments;
    }

    public void setAllowDownloadEmailAttachmentsInEmailsTab(boolean allowDownloadEmailAttachmentsInEmailsTab) {
        this.allowDownloadEmailAttachmentsInEmailsTab = allowDownloadEmailAttachmentsInEmailsTab;
    }

    public void setAllowRenderEmailEmbeddedImagesInEmailsTab(boolean allowRenderEmailEmbeddedImagesInEmailsTab) {
        this.allowRenderEmailEmbeddedImagesInEmailsTab = allowRenderEmailEmbeddedImagesInEmailsTab;
    }


}
