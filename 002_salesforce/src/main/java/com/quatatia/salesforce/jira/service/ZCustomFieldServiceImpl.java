/*
 * Lists Jira custom fields of the two Salesforce custom field types and stores the mapping from
 * Salesforce-field custom fields to a Salesforce object and field. The mapping lives as one JSON
 * string in ZAppProperties, keyed by custom field id. saveZCustomFieldsSettings writes that
 * string, and getZCustomFieldWithSettings and getAllZCustomFieldIds parse it again on each call.
 * getSalesforceFieldCustomFields joins live custom fields with the stored mapping and can also
 * report mapped ids that no longer match a live field. The mapping checks build on that joined
 * list.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Sets;
import com.quatatia.salesforce.jira.customfields.SalesforceFieldCFType;
import com.quatatia.salesforce.jira.customfields.SalesforceLinksCFType;
import com.quatatia.salesforce.jira.exceptions.ZCustomFieldsServiceException;
import com.quatatia.salesforce.jira.rest.beans.ZCustomFieldSettingsBean;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldsResult;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ZCustomFieldServiceImpl implements ZCustomFieldService {

	public static final Set<String> FIELD_TYPE_FILTER_FOR_INDEX = Sets.newHashSet(new String[] { "string", "picklist",
			"multipicklist" });

	private final CustomFieldManager customFieldManager;
	private final ZAppProperties zAppProperties;

	public ZCustomFieldServiceImpl(CustomFieldManager customFieldManager, ZAppProperties zAppProperties) {
		this.customFieldManager = customFieldManager;
		this.zAppProperties = zAppProperties;
	}

	@Override
	public ZCustomFieldsResult getAllZCustomFields() throws ZCustomFieldsServiceException {
		ZCustomFieldsResult zCustomFieldsResult = new ZCustomFieldsResult();
		zCustomFieldsResult.setSalesforceLinksCFTypeList(getSalesforceLinksCustomFields());
		zCustomFieldsResult.setSalesforceFieldCFTypeList(getSalesforceFieldCustomFields());
		return zCustomFieldsResult;
	}

	/**
	 * Names are HTML-unescaped before being returned, e.g. "R&amp;D" becomes "R&D".
	 */
	@Override
	public List<ZCustomFieldResult> getSalesforceLinksCustomFields() {
		List<ZCustomFieldResult> zCustomFieldResults = new ArrayList<>();
		for (CustomField customField : this.customFieldManager.getCustomFieldObjects()) {
			CustomFieldType cfType = customField.getCustomFieldType();
			if (cfType instanceof SalesforceLinksCFType)
				zCustomFieldResults.add(new ZCustomFieldResult(customField.getId(),
						StringEscapeUtils.unescapeHtml4(customField.getFieldName())));
		}
		return zCustomFieldResults;
	}

	@Override
	public List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFields() throws ZCustomFieldsServiceException {
		return getSalesforceFieldCustomFields(false, false, false);
	}

	@Override
	public List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFieldsWithSettings(boolean includeDeleted)
			throws ZCustomFieldsServiceException {
		return getSalesforceFieldCustomFields(true, true, includeDeleted);
	}

	/**
	 * Starts from the ids in the stored mapping and removes each id that gets added from a live
	 * field. What remains are mapped ids with no live Salesforce field custom field. With
	 * onlyWithMapping, a field lacking either value is skipped before the removal, so its id stays
	 * in the leftover set.
	 */
	@Override
	public List<ZCustomFieldWithMappingResult> getSalesforceFieldCustomFields(boolean onlyWithMapping,
			boolean includeMapping, boolean includeDeleted) throws ZCustomFieldsServiceException {
		List<ZCustomFieldWithMappingResult> zCustomFieldResults = new ArrayList<>();
		Set<String> zCustomFieldIds = getAllZCustomFieldIds();
		for (CustomField customField : this.customFieldManager.getCustomFieldObjects()) {
			CustomFieldType cfType = customField.getCustomFieldType();
			if (cfType instanceof SalesforceFieldCFType) {
				ZCustomFieldWithMappingResult zCustomFieldWithMappingResult = new ZCustomFieldWithMappingResult(
						customField.getId(), StringEscapeUtils.unescapeHtml4(customField.getFieldName()));
				if (includeMapping) {
					// Each lookup parses the whole stored JSON string again, once per field.
					ZCustomFieldWithMappingResult storedMapping = getZCustomFieldWithSettings(
							customField.getId());
					if (storedMapping != null) {
						zCustomFieldWithMappingResult
								.setSfObject(storedMapping.getSfObject());
						zCustomFieldWithMappingResult
								.setSfObjectField(storedMapping.getSfObjectField());
					}
				}
				if (onlyWithMapping && (StringUtils.isBlank(zCustomFieldWithMappingResult.getSfObject())
						|| StringUtils.isBlank(zCustomFieldWithMappingResult.getSfObjectField())))
					continue;
				zCustomFieldResults.add(zCustomFieldWithMappingResult);
				zCustomFieldIds.remove(zCustomFieldWithMappingResult.getId());
			}
		}
		// Leftover entries carry only the id and no field name. E.g. mapping keys {cf1, cf2} with
		// only cf1 live add one extra entry for cf2.
		if (includeDeleted && !zCustomFieldIds.isEmpty())
			for (String zCustomFieldId : zCustomFieldIds) {
				ZCustomFieldWithMappingResult zCustomFieldWithMappingResult = new ZCustomFieldWithMappingResult(
						zCustomFieldId);
				if (includeMapping) {
					ZCustomFieldWithMappingResult storedMapping = getZCustomFieldWithSettings(
							zCustomFieldId);
					if (storedMapping != null) {
						zCustomFieldWithMappingResult
								.setSfObject(storedMapping.getSfObject());
						zCustomFieldWithMappingResult
								.setSfObjectField(storedMapping.getSfObjectField());
					}
				}
				zCustomFieldResults.add(zCustomFieldWithMappingResult);
			}
		return zCustomFieldResults;
	}

	@Override
	public void saveZCustomFieldsSettings(ZCustomFieldSettingsBean zCustomFieldsSettings)
			throws ZCustomFieldsServiceException {
		// The old mapping is replaced only once the new one is built. It is cleared if no entry has
		// both values, so saving an empty list leaves nothing stored.
		JSONObject mapping = new JSONObject();
		for (ZCustomFieldWithMappingResult zCustomFieldResult : zCustomFieldsSettings.getMapping()) {
			// An entry missing either value is dropped rather than stored half-filled, e.g. object
			// "Case" with a blank field is not saved.
			if (StringUtils.isBlank(zCustomFieldResult.getSfObject())
					|| StringUtils.isBlank(zCustomFieldResult.getSfObjectField()))
				continue;
			try {
				// The stored shape is id -> {sfObject, sfObjectField}, e.g.
				// {"customfield_10010":{"sfObject":"Case","sfObjectField":"Status"}}. A repeated
				// id keeps the last entry's values.
				mapping.put(zCustomFieldResult.getId(),
						(new JSONObject()).put("sfObject", zCustomFieldResult.getSfObject())
								.put("sfObjectField", zCustomFieldResult.getSfObjectField()));
			} catch (JSONException jsonException) {
				throw new ZCustomFieldsServiceException(
						"Cannot create mapping for Custom Field with id=" + zCustomFieldResult.getId(),
						jsonException);
			}
		}
		if (mapping.length() > 0)
			this.zAppProperties.setCustomFieldSfObjectFieldCFTMapping(mapping.toString());
		else
			this.zAppProperties.setCustomFieldSfObjectFieldCFTMapping(null);
	}

	/**
	 * Returns null when nothing is stored or the id has no entry. An unparsable string, or an
	 * entry lacking either key, throws ZCustomFieldsServiceException.
	 */
	@Override
	public ZCustomFieldWithMappingResult getZCustomFieldWithSettings(String zCustomFieldId)
			throws ZCustomFieldsServiceException {
		String mappingAsString = this.zAppProperties.getCustomFieldSfObjectFieldCFTMapping();
		if (!StringUtils.isBlank(mappingAsString)) {
			JSONObject mappingAsJson = null;
			try {
				mappingAsJson = new JSONObject(mappingAsString);
			} catch (JSONException jsonException) {
				throw new ZCustomFieldsServiceException("Cannot read mapping for Custom Field with id=",
						jsonException);
			}
			JSONObject cfMapping = mappingAsJson.optJSONObject(zCustomFieldId);
			if (cfMapping != null) {
				ZCustomFieldWithMappingResult zCustomFieldWithMappingResult = new ZCustomFieldWithMappingResult(
						zCustomFieldId);
				try {
					zCustomFieldWithMappingResult.setSfObject(cfMapping.getString("sfObject"));
					zCustomFieldWithMappingResult.setSfObjectField(cfMapping.getString("sfObjectField"));
					return zCustomFieldWithMappingResult;
				} catch (JSONException jsonException) {
					throw new ZCustomFieldsServiceException(
							"Invalid mapping for Custom Field with id=" + zCustomFieldId, jsonException);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isReIndexIssuesOnLinkUpdateUnlink() {
		return zAppProperties.isReindexIssuesOnLinkUnlink();
	}

	/**
	 * Calls the set version with a one-element set. The returned map always holds that key, so the
	 * unboxing has a value.
	 */
	@Override
	public boolean isSfObjectFieldMapped(String sfObject, String sfObjectField)
			throws ZCustomFieldsServiceException {
		return ((Boolean) areSfObjectFieldsMapped(sfObject, Sets.newHashSet(new String[] { sfObjectField }))
				.get(sfObjectField)).booleanValue();
	}

	/**
	 * Each requested field starts as false and turns true when a mapped custom field names it. The
	 * object match ignores case; the field match does not. E.g. object "case", fields {Status,
	 * Priority} and one mapping Case/Status give {Status=true, Priority=false}.
	 */
	@Override
	public Map<String, Boolean> areSfObjectFieldsMapped(String sfObject, Set<String> sfObjectFields)
			throws ZCustomFieldsServiceException {
		if (sfObjectFields == null)
			throw new ZCustomFieldsServiceException("Salesforce Object Fields set cannot be null");
		Map<String, Boolean> mappedSfObjectFields = new HashMap<>();
		sfObjectFields.forEach(sfObjectField -> mappedSfObjectFields.put(sfObjectField, Boolean.valueOf(false)));
		for (ZCustomFieldWithMappingResult zCustomFieldWithMappingResult : getSalesforceFieldCustomFieldsWithSettings(
				false)) {
			// getSfObject is non-null here, because the settings list built with includeDeleted
			// false keeps only entries with both values set.
			if (zCustomFieldWithMappingResult.getSfObject().equalsIgnoreCase(sfObject) && sfObjectFields
					.contains(zCustomFieldWithMappingResult.getSfObjectField()))
				mappedSfObjectFields.put(zCustomFieldWithMappingResult.getSfObjectField(), Boolean.valueOf(true));
		}
		return mappedSfObjectFields;
	}

	/**
	 * No values are compared here. The result is true when at least one of the given fields is
	 * mapped for the object, and false for an empty set.
	 */
	@Override
	public boolean verifyIfAtLeastOneMappedFieldValueChanged(String sfObject, Set<String> sfObjectFields)
			throws ZCustomFieldsServiceException, IllegalStateException {
		Map<String, Boolean> result = areSfObjectFieldsMapped(sfObject, sfObjectFields);
		return result.values().contains(Boolean.valueOf(true));
	}

	/**
	 * Returns a new mutable set of the mapping's top-level keys, which
	 * getSalesforceFieldCustomFields then shrinks. It is empty when nothing is stored, and invalid
	 * JSON throws.
	 */
	private Set<String> getAllZCustomFieldIds() throws ZCustomFieldsServiceException {
		String mappingAsString = this.zAppProperties.getCustomFieldSfObjectFieldCFTMapping();
		if (StringUtils.isNotBlank(mappingAsString)) {
			JSONObject mappingAsJson = null;
			try {
				mappingAsJson = new JSONObject(mappingAsString);
			} catch (JSONException jsonException) {
				throw new ZCustomFieldsServiceException("Cannot read Custom Fields mapping as json.", jsonException);
			}
			return Sets.newHashSet(mappingAsJson.keys());
		}
		return Sets.newHashSet();
	}
}
