/*
 * A plain holder with one getter and one setter for each value of an org connection. It does no
 * checks and no conversion, so a field that is never set stays null.
 */
package com.quatatia.salesforce.ao.beans;

/**
 * The values of one Salesforce connection, handed to ZCSalesforceConnectionService.createOrUpdate,
 * which stores them in a ZCSalesforceConnection row. The tokens arrive already encrypted.
 */
public class SalesforceConnectionBean {

    private String orgId;
    private String orgAlias;
    private String orgName;
    private String connectionId;
    private String refreshToken;
    /**
     * This is a boxed Long, so null means that no time was set. Unboxing it into a long while it
     * is null throws NullPointerException.
     */
    private Long refreshTokenUpdatedAt;
    private String accessToken;
    private String instanceUrl;
    private String identityUrl;
    private String userName;
    /**
     * These are Boolean rather than boolean, so they can be null. A caller that tests one
     * directly, as in if (getSandbox()), throws NullPointerException when it was never set.
     */
    private Boolean sandbox;
    private Boolean defaultOrg;
    private String customDomain;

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

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getRefreshTokenUpdatedAt() {
        return refreshTokenUpdatedAt;
    }

    public void setRefreshTokenUpdatedAt(Long refreshTokenUpdatedAt) {
        this.refreshTokenUpdatedAt = refreshTokenUpdatedAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public String getIdentityUrl() {
        return identityUrl;
    }

    public void setIdentityUrl(String identityUrl) {
        this.identityUrl = identityUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The getter is named get rather than is, because a boxed Boolean property takes the get
     * prefix under JavaBeans naming.
     */
    public Boolean getSandbox() {
        return sandbox;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }

    public Boolean getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(Boolean defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    public String getCustomDomain() {
        return customDomain;
    }

    public void setCustomDomain(String customDomain) {
        this.customDomain = customDomain;
    }
}
