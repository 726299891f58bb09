/*
 * Mutable holder describing one Salesforce org connection: identity, alias, user, instance, custom
 * domain and connection state. A separate group of fields reports on the installed package: its
 * version, integration user, availability and its own error message. It has no constructor logic
 * or validation, so every field starts null and each is filled through its setter.
 */
package com.quatatia.salesforce.jira.service.results;

public class SfConnectionResult {

    /**
     * Boxed Integer, so an unset id stays null instead of defaulting to 0.
     */
    private Integer id;
    /**
     * The flags are boxed Booleans, so each is null until set. Unboxing an unset flag to boolean
     * throws NullPointerException.
     */
    private Boolean sandbox;
    private Boolean defaultOrg;
    private Boolean connected;
    private String orgId;
    private String orgAlias;
    private String user;
    private String instance;
    private String connectionId;
    private String customDomain;
    /**
     * Describes a connection-level failure, kept apart from pkgErrorMessage so the two problems
     * can be reported independently.
     */
    private String errorMessage;
    /**
     * The version is kept as a raw string with no parsing or format check.
     */
    private String pkgVersion;
    private String pkgIntegrationUser;
    private Boolean pkgAvailable;
    private String pkgErrorMessage;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Returns the boxed value, which may be null.
     */
    public Boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }

    public Boolean isDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(Boolean defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    public Boolean isConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getCustomDomain() {
        return customDomain;
    }

    public void setCustomDomain(String customDomain) {
        this.customDomain = customDomain;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPkgVersion() {
        return pkgVersion;
    }

    public void setPkgVersion(String pkgVersion) {
        this.pkgVersion = pkgVersion;
    }

    public String getPkgIntegrationUser() {
        return pkgIntegrationUser;
    }

    public void setPkgIntegrationUser(String pkgIntegrationUser) {
        this.pkgIntegrationUser = pkgIntegrationUser;
    }

    public Boolean isPkgAvailable() {
        return pkgAvailable;
    }

    public void setPkgAvailable(Boolean pkgAvailable) {
        this.pkgAvailable = pkgAvailable;
    }

    public String getPkgErrorMessage() {
        return pkgErrorMessage;
    }

    public void setPkgErrorMessage(String pkgErrorMessage) {
        this.pkgErrorMessage = pkgErrorMessage;
    }
}
