/*
 * Active Objects table in which each row holds one required refresh time, stored as a long.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zreport_config")
@Deprecated
public interface ReportConfiguration extends Entity {
    @NotNull
    public long getRefreshTime();
    public void setRefreshTime(long refreshTime);
}
