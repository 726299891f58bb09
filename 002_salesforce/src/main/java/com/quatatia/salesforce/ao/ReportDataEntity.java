/*
 * Active Objects table storing report content keyed by report id, which is required and unique.
 * The last update date is also required. Three JSON text fields hold content, a URL and issue
 * data.
 */
package com.quatatia.salesforce.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("zreport_data")
public interface ReportDataEntity extends Entity {

    @NotNull
    @Unique
    public String getReportId();
    public void setReportId(String reportId);

    @NotNull
    public Date getLastUpdateDate();
    public void setLastUpdateDate(Date date);

    /**
     * Unlimited length lets these three JSON fields exceed the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getJsonContent();
    public void setJsonContent(String jsonContent);

    @StringLength(StringLength.UNLIMITED)
    public String getJsonUrl();
    public void setJsonUrl(String jsonUrl);

    @StringLength(StringLength.UNLIMITED)
    public String getJsonIssueData();
    public void setJsonIssueData(String jsonIssueData);
}
