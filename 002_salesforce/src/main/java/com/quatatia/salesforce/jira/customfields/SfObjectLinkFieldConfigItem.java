/*
 * Supplies the entry on a Jira custom field's configuration screen that shows which Salesforce
 * object the field is linked to. getViewHtml reads the object name stored under the custom field's
 * id in zAppProperties. A blank name shows "N/A"; any other name goes through getSfObjectLabel.
 * The metadata label is used only when the stored concept has an object configuration and its
 * metadata lists at least one shared field; otherwise the plain object name is shown. Editing goes
 * through the SfObjectLinkFieldConfig.jspa action, and no per-issue configuration object is
 * supplied.
 */
package com.quatatia.salesforce.jira.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SfObjectLinkFieldConfigItem implements FieldConfigItemType {
    private final Logger logger = Logger.getLogger(SfObjectLinkFieldConfigItem.class);
    private final ZAppProperties zAppProperties;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final SalesforceConceptService salesforceConceptService;

    public SfObjectLinkFieldConfigItem(ZAppProperties zAppProperties, SalesforceMetadataManager salesforceMetadataManager,
            SalesforceConceptService salesforceConceptService) {
        this.zAppProperties = zAppProperties;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.salesforceConceptService = salesforceConceptService;
    }

    @Override
    public String getDisplayName() {
        return "Salesforce Object";
    }

    @Override
    public String getDisplayNameKey() {
        return "Salesforce Object";
    }

    @Override
    public String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem) {
        final CustomField customField = fieldConfig.getCustomField();
        final String selectedSfObjectName = zAppProperties.getCustomFieldObjectName(customField.getId());
        String value = (StringUtils.isBlank(selectedSfObjectName)) ? "N/A" : getSfObjectLabel(selectedSfObjectName);
        // Unescaping before escaping keeps labels that already hold entities from being escaped
        // twice: "A &amp; B" becomes "A & B" and then "A &amp; B" again, while a raw "<" turns
        // into "&lt;". The trailing line break is added after escaping so it stays markup.
        return StringEscapeUtils.escapeHtml4(StringEscapeUtils.unescapeHtml4(value)) + "<br>";
    }

    @Override
    public String getObjectKey() {
        return "";
    }

    @Override
    public Object getConfigurationObject(Issue issue, final FieldConfig cfg) {
        return null;
    }

    @Override
    public String getBaseEditUrl() {
        return "SfObjectLinkFieldConfig.jspa";
    }

    private String getSfObjectLabel(String sfObjectName) {
        try {
            final SalesforceConcept salesforceConcept = salesforceConceptService.find(sfObjectName);
            final SFConceptMetadata metadata = salesforceMetadataManager.getConceptMetadata(null, sfObjectName);

            // If find returns null, this call throws a NullPointerException. The catch below logs
            // it, and the method falls back to the raw object name.
            if (!StringUtils.isEmpty(salesforceConcept.getObjectConfiguration()) && metadata != null) {
                List<SFConceptSharedField> sharedFields = metadata.getSharedFields();

                if (sharedFields != null && !sharedFields.isEmpty()) {
                    return metadata.getLabel();
                }
            }
        } catch (Exception exception) {
            logger.error("Failed retrieving Salesforce Object Label. " + exception.getMessage(), exception);
        }
        // Reached when the concept has no object configuration, when metadata is null, when there
        // are no shared fields, or after any exception. The display then shows the API object
        // name, not a label.
        return sfObjectName;
    }
}
