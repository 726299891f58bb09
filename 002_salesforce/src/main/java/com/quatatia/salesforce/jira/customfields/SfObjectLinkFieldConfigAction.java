/*
 * Runs the admin configuration action that picks which Salesforce object a SfObjectLinkField links
 * to. Jira's action framework fills sfObjectName from the request through its setter before
 * doExecute runs. A request whose "save" parameter is "save" stores that name in ZAppProperties
 * under the custom field id and redirects to the field's configuration page. Any other request
 * renders the "input" view.
 */
package com.quatatia.salesforce.jira.customfields;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.admin.customfields.AbstractEditConfigurationItemAction;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SfObjectLinkFieldConfigAction extends AbstractEditConfigurationItemAction {
    private final Logger logger = Logger.getLogger(SfObjectLinkFieldConfigAction.class);

    private final SalesforceConceptService salesforceConceptService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final ZAppProperties zAppProperties;

    private String sfObjectName;
    
    public SfObjectLinkFieldConfigAction(final ManagedConfigurationItemService managedConfigurationItemService,
    									 SalesforceConceptService salesforceConceptService, SalesforceMetadataManager salesforceMetadataManager, ZAppProperties zAppProperties) {
        super(managedConfigurationItemService);
        this.salesforceConceptService = salesforceConceptService;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.zAppProperties = zAppProperties;
    }

    public void setSfObjectName(String sfObjectName) {
        this.sfObjectName = sfObjectName;
    }

    /**
     * Jira rejects the request before this method runs if its XSRF token is missing or invalid.
     */
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        CustomField customField = this.getFieldConfig().getCustomField();
        String save = request.getParameter("save");

        // The "save" parameter is compared ignoring case; if it is absent or has any other value,
        // the form is shown again.
        if (!StringUtils.isEmpty(save) && save.equalsIgnoreCase("save")) {
            // The name is stored as submitted, without checking it against known Salesforce
            // objects.
            zAppProperties.setCustomFieldObjectName(customField.getId(),sfObjectName);

            // Sends the admin back to the configuration page of the same field, identified by its
            // numeric id; getRedirect follows this return URL.
            setReturnUrl("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + customField.getIdAsLong().toString());
            return getRedirect("not used");
        }

        return "input";
    }
}
