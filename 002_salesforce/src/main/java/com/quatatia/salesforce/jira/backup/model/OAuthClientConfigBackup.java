/*
 * A holder with one field per single-org OAuth client setting, read and written only through its
 * getters and setters, with no checks.
 */
package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup copy of the single-org OAuth client settings. isSandbox is kept as the text it was stored as.
 */
public class OAuthClientConfigBackup {

	private String clientId;
	private String clientSecret;
	private String identityUrl;
	private String refreshToken;
	private String instanceUrl;
	private String accessToken;
	/**
	 * Because this field is a String, JavaBeans names its property isSandbox with the accessors
	 * getIsSandbox and setIsSandbox. A caller that needs a boolean has to compare the text itself,
	 * and null means that nothing was stored.
	 */
	private String isSandbox;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getIdentityUrl() {
		return identityUrl;
	}

	public void setIdentityUrl(String identityUrl) {
		this.identityUrl = identityUrl;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getIsSandbox() {
		return isSandbox;
	}

	public void setIsSandbox(String isSandbox) {
		this.isSandbox = isSandbox;
	}
}
