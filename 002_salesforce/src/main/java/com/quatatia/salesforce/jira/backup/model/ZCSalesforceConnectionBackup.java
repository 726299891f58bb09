/*
 * Built in one of two ways. It can start empty and be filled through the setters, or it can take a
 * snapshot of a live ZCSalesforceConnection row. The snapshot copies all twelve of the row's
 * values into fields of the same meaning, and the getters and setters then expose each one.
 */
package com.quatatia.salesforce.jira.backup.model;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;

/**
 * Backup copy of one Salesforce org connection, with its tokens as stored (encrypted).
 */
public class ZCSalesforceConnectionBackup {

	private String refreshToken;
	private String accessToken;
	private String instanceUrl;
	private String identityUrl;
	private Boolean sandbox;
	private String orgId;
	private String orgAlias;
	private String connectionId;
	private String orgName;
	private String userName;
	private Boolean defaultOrg;
	private String customDomain;

	/**
	 * Declaring the row constructor removes Java's implicit no-argument constructor. This one is
	 * written out so that an empty copy can still be created and filled through the setters.
	 */
	public ZCSalesforceConnectionBackup() {
	}

	/**
	 * The values are copied once, at construction, so later changes to the row are not seen here.
	 * If connection is null, the first getter call throws NullPointerException.
	 */
	public ZCSalesforceConnectionBackup(ZCSalesforceConnection connection) {
		refreshToken = connection.getRefreshToken();
		accessToken = connection.getAccessToken();
		instanceUrl = connection.getInstanceUrl();
		identityUrl = connection.getIdentityUrl();
		// The row's is-named getters feed these Boolean fields, which are read back through
		// getSandbox and getDefaultOrg. Any code that maps this copy back to a row has to pair
		// those names.
		sandbox = connection.isSandbox();
		orgId = connection.getOrgId();
		orgAlias = connection.getOrgAlias();
		connectionId = connection.getConnectionId();
		orgName = connection.getOrgName();
		userName = connection.getUserName();
		defaultOrg = connection.isDefaultOrg();
		customDomain = connection.getCustomDomain();
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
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

	public Boolean getSandbox() {
		return sandbox;
	}

	public void setSandbox(Boolean sandbox) {
		this.sandbox = sandbox;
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

	public String getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
