/*
 * Holds the fields of a connection edit request, with one getter and one setter each. It enforces
 * none of the rules in its description, so whoever reads it has to apply them.
 */
package com.quatatia.salesforce.jira.rest.beans;

/**
 * Body of a connection edit. A null field is left unchanged; with source "not_connected" only
 * orgAlias, consumerKey and consumerSecret may be sent.
 */
public class ZSalesforceConnectionBean {
    private String source;
    private String orgId;
    private String orgAlias;
    private String customDomain;
    private String consumerKey;
    private String consumerSecret;
    /**
     * This is boxed so that an absent value stays null and can be told apart from false. The rule
     * that a null field is left unchanged depends on that.
     */
    private Boolean defaultOrg;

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

    public String getOrgAlias() {
        return orgAlias;
    }

    public void setOrgAlias(String orgAlias) {
        this.orgAlias = orgAlias;
    }

    public String getCustomDomain() {
        return customDomain;
    }

    public void setCustomDomain(String customDomain) {
        this.customDomain = customDomain;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public Boolean getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(Boolean defaultOrg) {
        this.defaultOrg = defaultOrg;
    }
}
