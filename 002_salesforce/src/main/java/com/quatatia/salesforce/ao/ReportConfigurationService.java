/*
 * Declares create, clear-all and list operations for stored report refresh settings, all marked
 * transactional.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
@Deprecated
public interface ReportConfigurationService {
	
	public ReportConfiguration create(long interval);
	
	public void removeAll();
	
	public List<ReportConfiguration> all();
	
}
