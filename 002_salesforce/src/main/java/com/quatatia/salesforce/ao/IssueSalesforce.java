/*
 * Maps the zissue_sf table. Each row links a non-null issue key to a non-null Salesforce id, both
 * indexed, with nullable flags for selection and for whether the issue or the object was created.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Maintains associations between JIRA issues and Salesforce entities.
 *
 */
@Deprecated
@Table("zissue_sf")
public interface IssueSalesforce extends Entity {

    @NotNull
    @Indexed
    public String getIssueKey();

    public void setIssueKey(String issueKey);

    @NotNull
    @Indexed
    public String getSalesforceId();

    public void setSalesforceId(String salesforceId);

    public Boolean getSelected();

    public void setSelected(Boolean selected);

    public Boolean getIssueWasCreated();

    public void setIssueWasCreated(Boolean issueWasCreated);

    public Boolean getObjectWasCreated();

    public void setObjectWasCreated(Boolean objectWasCreated);
}
