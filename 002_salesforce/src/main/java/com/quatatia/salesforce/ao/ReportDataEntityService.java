/*
 * Storage operations on report data keyed by a report id; the Active Objects annotation on the
 * interface runs each call inside a transaction.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;

@Transactional
public interface ReportDataEntityService {
	public Collection<ReportDataEntity> listAll();
	
	public ReportDataEntity create(String reportId, String JSONContent, String JSONUrl, String JSONIssueData);
	
	public ReportDataEntity update(String reportId, String JSONContent, String JSONUrl, String JSONIssueData);
	
	public ReportDataEntity find(String reportId);
	
	public void delete(String reportId);
	
	public void removeAll();
}
