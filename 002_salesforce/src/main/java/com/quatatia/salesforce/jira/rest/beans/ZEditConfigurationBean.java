/*
 * Carries settings for notification timing, limits and email, notifier lock expiry, request
 * timeout and proxy use; every value except the proxy flag is kept as a String, so parsing and
 * range checks fall to whoever reads it.
 */
package com.quatatia.salesforce.jira.rest.beans;

public class ZEditConfigurationBean {

	/**
	 * There are no setters, so these public fields are assigned directly, and each String stays
	 * null until it is set.
	 */
	public String salesforceNotificationIntervalDelay;
	public String salesforceNotificationInterval;
	public String salesforceNotificationLimit;
	public String salesforceNotificationEmailFormat;
	public String salesforceNotificationEmailTo;
	public String salesforceNotificationEmailInterval;
	public String expireNotifierLockAfter;
	public String requestTimeout;
	/**
	 * Defaults to false, so proxy settings are not used unless the flag is set to true.
	 */
	public boolean useProxySettings = false;

	public String getSalesforceNotificationIntervalDelay() {
		return salesforceNotificationIntervalDelay;
	}

	public String getSalesforceNotificationInterval() {
		return salesforceNotificationInterval;
	}

	public String getSalesforceNotificationLimit() {
		return salesforceNotificationLimit;
	}

	public String getSalesforceNotificationEmailFormat() {
		return salesforceNotificationEmailFormat;
	}

	public String getSalesforceNotificationEmailTo() {
		return salesforceNotificationEmailTo;
	}

	public String getSalesforceNotificationEmailInterval() {
		return salesforceNotificationEmailInterval;
	}

	public String getExpireNotifierLockAfter() {
		return expireNotifierLockAfter;
	}

	public String getRequestTimeout() {
		return requestTimeout;
	}

	public boolean isUseProxySettings() {
		return useProxySettings;
	}

}
