/*
 * Gathers per-org object integration settings for every Salesforce context and can flatten them
 * into a JSON string. getObjectSettings builds one ObjectSettingResult per context from the
 * config, metadata and global-action services, then rejects the whole list if no org has
 * configured concepts. getReducedObjectSettingsAsString emits each org's settings object with the
 * link, unlink and creation flags merged in.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.service.exception.ZSalesforceConnectionValidatorException;
import com.quatatia.salesforce.service.results.ObjectSettingResult;

import java.util.ArrayList;
import java.util.List;

public class SalesforceObjectSettingsServiceImpl implements SalesforceObjectSettingsService {

	/**
	 * Keys under which the three feature flags are added to each org's settings JSON.
	 */
	private static final String OBJECT_LINK_ENABLED = "objectLinkEnabled";
	private static final String OBJECT_UNLINK_ENABLED = "objectUnlinkEnabled";
	private static final String OBJECT_CREATION_ENABLED = "objectCreationEnabled";

	private final SfObjectConfigService sfObjConfigService;
	private final ZSfGlobalActionsService sfGlobalActionsService;
	private final SalesforceMetadataService salesforceMetadataService;
	private final ZSfContextService zSfContextService;

	public SalesforceObjectSettingsServiceImpl(final SfObjectConfigService sfObjectConfigService,
					final ZSfGlobalActionsService sfGlobalActionsService,
					final SalesforceMetadataService salesforceMetadataService,
					final ZSfContextService zSfContextService) {
		this.sfObjConfigService = sfObjectConfigService;
		this.sfGlobalActionsService = sfGlobalActionsService;
		this.salesforceMetadataService = salesforceMetadataService;
		this.zSfContextService = zSfContextService;
	}

	@Override
	public List<ObjectSettingResult> getObjectSettings() throws Exception {
		final List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
		// Only this context's org id is used, to mark which result is the default org.
		ZSfContext defaultContext = zSfContextService.getSfContextForDefaultOrg();

		List<ObjectSettingResult> objectSettings = new ArrayList<ObjectSettingResult>();
		for (ZSfContext zSfContext : contexts) {
			ObjectSettingResult objSetting = new ObjectSettingResult();
			objSetting.setOrgId(zSfContext.getOrgId());
			objSetting.setOrgAlias(zSfContext.getOrgAlias());
			objSetting.setOrgDefault(zSfContext.getOrgId().equals(defaultContext.getOrgId()));
			// Configured concepts are fetched here for the flag and again below to store them.
			objSetting.setIsConfiguredObject(!sfObjConfigService.getConfiguredConcepts(zSfContext).isEmpty());
			objSetting.setObjectCreationEnabled(sfObjConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext));
			objSetting.setObjectLinkEnabled(sfObjConfigService.isLinkFeatureEnabledFromSalesforce(zSfContext));
			objSetting.setObjectUnlinkEnabled(sfObjConfigService.isUnlinkFeatureEnabledFromSalesforce(zSfContext));
			objSetting.setConfiguredConcepts(sfObjConfigService.getConfiguredConcepts(zSfContext));
			objSetting.setObjectSettings(sfObjConfigService.getAllObjectSettings(zSfContext));
			objSetting.setIntegratedObjects(salesforceMetadataService.getIntegratedSfObjects(zSfContext));
			objSetting.setGlobalActions(sfGlobalActionsService.getAvailableGlobalActions(zSfContext, ZSfGlobalActionsServiceImpl.CREATE_GLOBAL_ACTION_FILTER_TYPE));
			objectSettings.add(objSetting);
		}

		// Validation runs after all contexts are read, so a failure discards every result built so
		// far.
		validateConfiguredConcepts(objectSettings);

		return objectSettings;
	}

	@Override
	public String getReducedObjectSettingsAsString (final List<ObjectSettingResult> objectSettingResults) throws Exception {
		final JSONArray jsonArray = new JSONArray();
		for (final ObjectSettingResult objectSettingResult : objectSettingResults) {
			// JSONObject.put returns the object it was called on, so the chain yields the settings
			// object with the three flags set, and that object goes into the array.
			jsonArray.put(objectSettingResult.getObjectSettings()
							.put(OBJECT_LINK_ENABLED, objectSettingResult.getObjectLinkEnabled())
							.put(OBJECT_UNLINK_ENABLED, objectSettingResult.getObjectUnlinkEnabled())
							.put(OBJECT_CREATION_ENABLED, objectSettingResult.getObjectCreationEnabled()));
		}
		return jsonArray.toString();
	}

	/**
	 * Passes only if at least one result has a non-empty concept list; two orgs with zero concepts
	 * each fail, one org with a single concept passes, and an empty list fails.
	 */
	private void validateConfiguredConcepts(final List<ObjectSettingResult> objectSettings) throws Exception {
		boolean existData = false;

		for (ObjectSettingResult objectSettingResult : objectSettings) {
			if (!objectSettingResult.getConfiguredConcepts().isEmpty()) {
				existData = true;
				break;
			}
		}

		if (!existData) {
			throw new ZSalesforceConnectionValidatorException("There are not Objects configured from Salesforce.");
		}
	}

}
