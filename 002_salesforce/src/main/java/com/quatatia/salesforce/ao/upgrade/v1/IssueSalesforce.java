/*
 * Active Objects table zissue_sf linking an issue key to a Salesforce id, both required and
 * indexed for lookup, with an optional selected flag.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zissue_sf")
public interface IssueSalesforce extends Entity {

	@NotNull
 	@Indexed
	String getIssueKey();
	void setIssueKey(String issueKey);
	@NotNull
	@Indexed
	String getSalesforceId();
	void setSalesforceId(String salesforceId);
	Boolean getSelected();
	void setSelected(Boolean selected);
}
