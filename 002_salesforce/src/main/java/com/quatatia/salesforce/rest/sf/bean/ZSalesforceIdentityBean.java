/*
 * Groups a connection id, an organization id and a flag in public fields that also have bean
 * accessors, so callers can reach the values either way.
 */
package com.quatatia.salesforce.rest.sf.bean;

public class ZSalesforceIdentityBean {
    public String connectionId;
    public String organizationId;
    /**
     * The accessors isLegacyZIssue and setLegacyZIssue name the bean property legacyZIssue, which
     * differs from this field's own name.
     */
    public boolean isLegacyZIssue;

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }


    public boolean isLegacyZIssue() {
        return isLegacyZIssue;
    }

    public void setLegacyZIssue(boolean legacyZIssue) {
        isLegacyZIssue = legacyZIssue;
    }
}
