package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.jira.exceptions.ZCustomFieldsServiceException;
import com.quatatia.salesforce.jira.rest.beans.ZCustomFieldSettingsBean;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldsResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and saves ZC Custom Field settings, which link Jira custom fields to Salesforce object
 * fields. Failures surface as ZCustomFieldsServiceException.
 */
public interface ZCustomFieldService {

    /**
     * @return a result containing the list of all ZC Custom Fields
     */
    ZCustomFieldsResult getAllZCustomFields() throws ZCustomFieldsServiceException;

    /**
     * @return a list of all ZC Custom Fields associated with Salesforce Link.
     */
    List<ZCustomFieldResult> getSalesforceLinksCustomFields();

    /**
     * Used to retrieve the list of existing custom fields (SFDC Fields Jira custom field only) to be display on the front
     * end ZC Settings page.
     * For each found ZC Custom Field, this operation will query the ZC Settings table and fill the model
     * ZCustomFieldWithMappingResult with all the required data.
     * @return a List of ZCustomFieldWithMappingResult.
     */
    List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFields() throws ZCustomFieldsServiceException;

    /**
     * Used to retrieve the list of existing custom fields (SFDC Fields Jira custom field only) to be display on the front
     * end ZC Settings page.
     * For each found ZC Custom Field, this operation will query the ZC Settings table and fill the model
     * ZCustomFieldWithMappingResult with all the required data.
     *
     * @param  includeDeleted if mapped ids whose custom field no longer exists should be rendered
     * @return a List of ZCustomFieldWithMappingResult.
     */
    List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFieldsWithSettings(boolean includeDeleted) throws ZCustomFieldsServiceException;

	/**
	 * Variant of getSalesforceFieldCustomFields whose three flags choose which kinds of custom
	 * fields are included in the result.
	 */
	List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFields(boolean onlyWithMapping, boolean includeMapping, boolean includeDeleted) throws ZCustomFieldsServiceException;

    /**
     * Saves a given SO to the ZC Settings Custom Field with all its corresponding sfFields.
     *
     * @param settings - The settings to save. Contains the Jira field ID, sfObjectName, sfFields and mappings.
     */
    void saveZCustomFieldsSettings(ZCustomFieldSettingsBean settings) throws ZCustomFieldsServiceException;

    /**
     * Returns a ZCustomFieldWithMappingResult a given ZC Custom Field ID.
     *
     * @param customFieldId Jira custom field id
     * @return ZCustomFieldWithMappingResult
     */
    ZCustomFieldWithMappingResult getZCustomFieldWithSettings(String customFieldId) throws ZCustomFieldsServiceException;

    /** Whether issues are reindexed when their linked Salesforce records are linked, updated or unlinked. */
    boolean isReIndexIssuesOnLinkUpdateUnlink();

    boolean isSfObjectFieldMapped(String sfObjectName, String sfFieldName) throws ZCustomFieldsServiceException;

    Map<String, Boolean> areSfObjectFieldsMapped(String sfObjectName, Set<String> sfFieldNames) throws ZCustomFieldsServiceException;

    boolean verifyIfAtLeastOneMappedFieldValueChanged(String sfObjectName, Set<String> sfFieldNames)
            throws ZCustomFieldsServiceException;
}
