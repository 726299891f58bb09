package com.quatatia.salesforce.jira.service.results;

import java.util.List;
import java.util.Map;

/**
 * The outcome of saving the general configuration: the settings saved, and the refused ones with
 * their messages.
 */
public class ZGeneralConfigurationResult {

	public Map<String, String> invalids;
	public List<String> valids;

	public Map<String, String> getInvalids() {
		return invalids;
	}

	public void setInvalids(Map<String, String> invalids) {
		this.invalids = invalids;
	}

	public List<String> getValids() {
		return valids;
	}

	public void setValids(List<String> valids) {
		this.valids = valids;
	}
}
