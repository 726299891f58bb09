/*
 * Stores report settings through Active Objects. create inserts one ReportConfiguration row whose
 * REFRESH_TIME column holds the interval, removeAll deletes every row, and all returns every row.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;

@Deprecated
public class ReportConfigurationServiceImpl implements ReportConfigurationService {
	
	private final ActiveObjects ao;
	/**
	 * Column name passed to DBParam; it has to match the entity's refresh-time column.
	 */
	private static String REFRESH_TIME = "REFRESH_TIME";

 	
	public ReportConfigurationServiceImpl(ActiveObjects ao){
		this.ao = ao;
	}
	
	@Override
	public ReportConfiguration create(long interval) {
		Preconditions.checkNotNull(interval);
				
		final ReportConfiguration entity = ao.create(ReportConfiguration.class, new DBParam(REFRESH_TIME, interval));
		entity.save();
		return entity;
	}

	@Override
	public void removeAll() {
		final ReportConfiguration[] entities = ao.find(ReportConfiguration.class);
		// A null result from find means there are no rows, so delete is skipped.
		if (entities != null){
			ao.delete(entities);
		}
	}

	@Override
	public List<ReportConfiguration> all() {
		final ReportConfiguration[] entityArray = ao.find(ReportConfiguration.class);
		// Both branches return a new, modifiable list, which is empty when find yields null.
		if (entityArray == null) {
			return Lists.newArrayList();
		} else {
			return Lists.newArrayList(entityArray);
		}
	}

}
