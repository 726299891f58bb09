/*
 * Provides a multi-value Jira custom field through which users link Salesforce records of one
 * configured object to an issue. The object name for each field lives in ZAppProperties under the
 * custom field id; SfObjectLinkFieldConfigAction writes it, and pickObjectName reads it back.
 * getVelocityParameters uses that name to supply the template with the object label, the label of
 * the object's first mandatory field, and whether the current user's groups may link that object
 * in the issue's project. Submitted values arrive as comma-separated strings, and
 * getValueFromCustomFieldParams flattens them into one list.
 */
package com.quatatia.salesforce.jira.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.SfObjectConfigService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SfObjectLinkField extends AbstractMultiCFType<String> implements MultipleSettableCustomFieldType<Collection<String>,String> {
    /**
     * Key that identifies this custom field type.
     */
    public static final String CUSTOMFIELD_KEY = "sf-object-link-field";

    private final Logger logger = Logger.getLogger(SfObjectLinkField.class);

    private final OptionsManager optionsManager;
    private final SalesforceConceptService salesforceConceptService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final GroupManager groupManager;
    private final SalesforceMetadataManager salesforceMetadataManager;
    
	private final SfObjectConfigService sfObjectConfigService;
    private final ZAppProperties zAppProperties;


    public SfObjectLinkField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
                             JiraAuthenticationContext jiraAuthenticationContext,
                             SfObjectConfigService sfObjectConfigService,
                             OptionsManager optionsManager, ZAppProperties zAppProperties, GroupManager groupManager,
                             SalesforceConceptService salesforceConceptService, SalesforceMetadataManager salesforceMetadataManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.optionsManager = optionsManager;
        this.salesforceConceptService = salesforceConceptService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.groupManager = groupManager;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zAppProperties = zAppProperties;
    }

    @Override
    public String getStringFromSingularObject(String s) {
        return null;
    }

    @Override
    public String getSingularObjectFromString(String s) throws FieldValidationException {
        return null;
    }

    public void validateFromParams(CustomFieldParams customFieldParams, ErrorCollection errorCollection, FieldConfig fieldConfig) {

    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException {
        // Values are read from the parameters stored under the null key.
        final Collection<String> values = customFieldParams.getValuesForNullKey();
        
        // No submitted values means the field has no value, returned as null instead of an empty
        // list.
        if (!CustomFieldUtils.isCollectionNotEmpty(values))
            return null;

        List<String> options = new ArrayList<String>();
        String[] aux;

        // Each submitted string may carry several comma-separated entries. Example: ["a,b", "",
        // "c,,"] gives [a, b, c]. Blank strings and empty tokens are skipped, order is kept, and
        // repeats such as "a,a" stay as [a, a].
        for (String value : values) {
      	   
        	if (!org.apache.commons.lang3.StringUtils.isEmpty(value)) {
        		aux = org.apache.commons.lang3.StringUtils.split(value, ",");
        		
        		for (String element : aux) {
        			if (!org.apache.commons.lang3.StringUtils.isEmpty(element)) {
        				options.add(element);
        			}
				}
        	}
       }
        

        return options;
    }

    public Object getStringValueFromCustomFieldParams(CustomFieldParams customFieldParams) {
        return null;
    }

    public Set<Long> getIssueIdsWithValue(CustomField customField, Option option) {

        // With an option, finds the issues whose limited-text value equals that option's id
        // written as a string; with no option, returns an empty set.
        return option != null
                ? customFieldValuePersister.getIssueIdsWithValue(customField, PersistenceFieldType.TYPE_LIMITED_TEXT, option.getOptionId().toString())
                : Collections.<Long>emptySet();
    }

    public void removeValue(CustomField customField, Issue issue, Option option) {

    }

    public Options getOptions(FieldConfig fieldConfig, @Nullable JiraContextNode jiraContextNode) {
        // Options depend only on the field configuration; the context node is not consulted.
        return optionsManager.getOptions(fieldConfig);
    }

    @Nullable
    protected Comparator<String> getTypeComparator() {
        return null;
    }

    @Nullable
    @Override
    protected Object convertTypeToDbValue(@Nullable String s) {
        return null;
    }

    @Nullable
    @Override
    protected String convertDbValueToType(@Nullable Object o) {
        return null;
    }

    @Nonnull
    protected PersistenceFieldType getDatabaseType() {
        return null;
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field,FieldLayoutItem fieldLayoutItem)
    {
        // An unset or blank object name becomes "", so the later lookups receive a non-null name.
        String sfObject = this.pickObjectName(field);
        boolean isItAuthorized = false;
        
        try {
        	// The first argument is passed as null, followed by the issue's project key, the
        	// logged-in user's group names as a set, and the object name. Any exception, including
        	// one from a null issue, is logged and leaves isItAuthorized false.
        	isItAuthorized = sfObjectConfigService.isAuthorizedForLinkObjects(null, 
        				  																	  issue.getProjectObject().getKey(),	
        				  																	  new HashSet<>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())), 
        				  																	  sfObject);
        } catch (Exception exception) {
            logger.error("Cannot determine if you are allowed to link Salesforce Objects.",exception);
        }

        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // True when no issue is given, or when the issue has no key yet because it is being
        // created.
        map.put("createIssue", issue != null ? issue.getKey() == null : true);
        map.put("objectName", sfObject);
        map.put("objectLabel", getObjectLabel(sfObject));
        // Only the label of the object's first mandatory field is shown.
        map.put("fieldsLabel", SfObjectUtils.getObjectMandatoryFieldsLabel(sfObject).get(0));
        map.put("isItAuthorized", isItAuthorized);

        return map;
    }

    @Override
    public List<FieldConfigItemType> getConfigurationItemTypes() {
        // Appends the object-selection item to the inherited list, so the field's admin
        // configuration page offers a place to choose the Salesforce object.
        List<FieldConfigItemType> configurationItemTypes = super.getConfigurationItemTypes();
        SfObjectLinkFieldConfigItem sfObjectLinkFieldConfigItem = new SfObjectLinkFieldConfigItem(zAppProperties,  salesforceMetadataManager, salesforceConceptService);
        configurationItemTypes.add(sfObjectLinkFieldConfigItem);
        return configurationItemTypes;
    }

    private String pickObjectName(CustomField customField) {
        String sfObjectName = this.zAppProperties.getCustomFieldObjectName(customField.getId());
        return StringUtils.isBlank(sfObjectName) ? "" : sfObjectName;
    }

    /**
     * Reads the label from the stored concept metadata. It falls back to the raw object name when
     * no concept is stored or when reading or parsing fails.
     */
    private String getObjectLabel(String sfObjectName) {
        try {
            final SalesforceConcept salesforceConcept = salesforceConceptService.find(sfObjectName);

            if (salesforceConcept == null)
                return sfObjectName;

            final SFConceptMetadata metadata = new SFConceptMetadata(sfObjectName,new JSONObject(salesforceConcept.getMetadata()));

            return metadata.getLabel();
        } catch (Exception ex) {
            logger.warn(String.format("Failed retrieving Salesforce Object Label. Salesforce Object Name will be shown. %s", ex.getMessage()), ex);
            return sfObjectName;
        }
    }
}
