/*
 * Active Objects table that links one Jira comment id to one Salesforce comment id. Both columns
 * are required and indexed, so lookups from either side can use an index.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Relates Jira comments with Salesforce comments.
 */
@Table("zjira_sf_comment")
public interface JiraSfComment extends Entity {
    @NotNull
    @Indexed
    public Long getJiraId();
    public void setJiraId(Long jiraId);

    @NotNull
    @Indexed
    public String getSalesforceId();
    public void setSalesforceId(String salesforceId);
}
