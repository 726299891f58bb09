/*
 * Splits one settings map into three SfObjectSettingsWrapper instances, one each for the
 * "objectCreation", "objectLink" and "objectUnlink" keys, built once here and then held unchanged.
 * Callers reach a wrapper either through its own getter or by passing the feature name as a
 * string.
 */
package com.quatatia.salesforce.service.sfObjectSettings;

import java.util.Map;

public class SfObjectFeatureSettingsWrapper {

	private final SfObjectSettingsWrapper objectCreationSettingsWrapper;
	private final SfObjectSettingsWrapper objectLinkSettingsWrapper;
	private final SfObjectSettingsWrapper objectUnlinkSettingsWrapper;

	/**
	 * An absent key gives a wrapper around null, whose map-reading methods then throw
	 * NullPointerException when they ask for its key set.
	 */
	public SfObjectFeatureSettingsWrapper(Map<String, Object> settings) {
		objectCreationSettingsWrapper = new SfObjectSettingsWrapper((Map<String, Object>) settings.get("objectCreation"));
		objectLinkSettingsWrapper = new SfObjectSettingsWrapper((Map<String, Object>) settings.get("objectLink"));
		objectUnlinkSettingsWrapper = new SfObjectSettingsWrapper((Map<String, Object>) settings.get("objectUnlink"));
	}
	
	/**
	 * Matching ignores case, and any name other than the first two, including a misspelt one,
	 * falls through to the unlink wrapper; a null feature throws NullPointerException.
	 */
	public SfObjectSettingsWrapper getObjectFeatureSettingsWrapper(String feature) {
		return (feature.equalsIgnoreCase("objectCreation") ? getObjectCreationSettingsWrapper() : 
			(feature.equalsIgnoreCase("objectLink") ? getObjectLinkSettingsWrapper() : getObjectUnlinkSettingsWrapper()));
	}

	public SfObjectSettingsWrapper getObjectCreationSettingsWrapper() {
		return objectCreationSettingsWrapper;
	}

	public SfObjectSettingsWrapper getObjectLinkSettingsWrapper() {
		return objectLinkSettingsWrapper;
	}

	public SfObjectSettingsWrapper getObjectUnlinkSettingsWrapper() {
		return objectUnlinkSettingsWrapper;
	}

}
