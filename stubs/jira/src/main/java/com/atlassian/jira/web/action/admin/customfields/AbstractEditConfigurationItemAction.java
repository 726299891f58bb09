// Stand-in for Jira's AbstractEditConfigurationItemAction: the action behind a custom field configuration item's edit
// page, for the configuration named by the fieldConfigId parameter (in the stand-in, one configuration per custom
// field, with the field's numeric id).
package com.atlassian.jira.web.action.admin.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractEditConfigurationItemAction extends JiraWebActionSupport {
    protected final HttpServletRequest request = getHttpRequest();
    private Long fieldConfigId;

    protected AbstractEditConfigurationItemAction(ManagedConfigurationItemService managedConfigurationItemService) {
    }

    public Long getFieldConfigId() {
        return fieldConfigId;
    }

    public void setFieldConfigId(Long fieldConfigId) {
        this.fieldConfigId = fieldConfigId;
    }

    /** The configuration being edited, or null when no custom field has that id. */
    public FieldConfig getFieldConfig() {
        CustomField field = ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects().stream()
                .filter(f -> f.getIdAsLong().equals(fieldConfigId)).findFirst().orElse(null);
        return field == null ? null : () -> field;
    }
}
