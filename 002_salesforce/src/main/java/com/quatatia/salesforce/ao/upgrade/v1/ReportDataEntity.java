/*
 * Active Objects table zreport_data storing, per report id, a required last update date and JSON
 * content in an unlimited-length text column that may be null.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zreport_data")
public interface ReportDataEntity extends Entity {

	@NotNull
	String getReportId();
	void setReportId(String reportId);

	@NotNull
	Date getLastUpdateDate();
	void setLastUpdateDate(Date lastUpdateDate);

	@StringLength(StringLength.UNLIMITED)
	String getJsonContent();
	void setJsonContent(String jsonContent);
}
