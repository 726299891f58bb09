/*
 * Active Objects table zjira_sf_comment pairing a numeric Jira id with a Salesforce id; both
 * columns are required and indexed.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zjira_sf_comment")
public interface JiraSfComment extends Entity {
    @NotNull
    @Indexed
    Long getJiraId();
    void setJiraId(Long jiraId);

    @NotNull
    @Indexed
    String getSalesforceId();
    void setSalesforceId(String salesforceId);

}
