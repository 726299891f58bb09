/*
 * Stores, reads and removes report data rows through Active Objects, keyed by report id; every
 * id-based method relies on find, which allows at most one row per id.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * A simple service to provide access to a ReportDataEntity
 *
 */
public class ReportDataEntityServiceImpl implements ReportDataEntityService 
{
	private final ActiveObjects ao;

	public ReportDataEntityServiceImpl(ActiveObjects ao)
	{
		this.ao = Preconditions.checkNotNull(ao);
	}

	@Override
	public Collection<ReportDataEntity> listAll() {
		return Lists.newArrayList(ao.find(ReportDataEntity.class));
	}
	
	@Override
	public ReportDataEntity find(String reportId) {
		// Returns null when no row matches, the row when exactly one matches, and throws if two or
		// more rows share the id.
		ReportDataEntity[] results = ao.find(ReportDataEntity.class, Query.select().where("REPORT_ID = ?", reportId));
		if(results==null) return null;
		if(results.length==0) return null;
		if(results.length>1) throw new IllegalStateException("Impossible have multiple report data instances with same id");
		return results[0];
	}
	
	/**
	 * Works like find but throws IllegalArgumentException instead of returning null; it is public
	 * but not part of the interface.
	 */
	public ReportDataEntity findExistent(String reportId) {
		ReportDataEntity entity = find(reportId);
		if(entity==null) throw new IllegalArgumentException("There isn't a Report Data Entity with id: " + reportId);
		return entity;
	}
	
	@Override
	public void delete(String reportId) {
		ReportDataEntity entity = find(reportId);
		// Deleting an unknown id does nothing.
		if(entity==null) return;
		ao.delete(new RawEntity[]{entity});
	}
	
	@Override
	public void removeAll() {
		// Deletes in one SQL statement without loading any entities, removing every row whose ID
		// is above zero.
		ao.deleteWithSQL(ReportDataEntity.class, "ID > ?", 0);		
	}
	
	@Override
	public ReportDataEntity create(String reportId, String JSONContent, String JSONUrl, String JSONIssueData) {
		Preconditions.checkNotNull(reportId);
		
		// This check stops a second row with the same id from being created, which would make
		// later find calls throw.
		if(find(reportId)!=null) throw new IllegalArgumentException("There's another Report Data Entity with the same id: " + reportId);

		return ao.create(ReportDataEntity.class,
			new DBParam("REPORT_ID", reportId),
			new DBParam("LAST_UPDATE_DATE", new Date()),
			new DBParam("JSON_CONTENT", JSONContent),
			new DBParam("JSON_URL", JSONUrl),
			new DBParam("JSON_ISSUE_DATA", JSONIssueData)
		);
		
	}

	@Override
	public ReportDataEntity update(String reportId, String JSONContent, String JSONUrl, String JSONIssueData) {
		// Every JSON field is overwritten with the given value and the timestamp is reset to now;
		// save then writes the changes.
		ReportDataEntity entity = findExistent(reportId);
		
		entity.setLastUpdateDate(new Date());
		entity.setJsonContent(JSONContent);
		entity.setJsonUrl(JSONUrl);
		entity.setJsonIssueData(JSONIssueData);
		
		entity.save();
		return entity;
	}

}
