package com.quatatia.salesforce.jira.rest.beans;

/**
 * Body of a connection log-out: source is "connected" (the org connection goes too, found by orgId)
 * or "not_connected" (only the External Client App).
 */
public class SalesforceConnectionLogoutRequestBean {
    private String source;
    private String orgId;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
