/*
 * Takes a snapshot of an External Client App row, or starts empty to be filled by setters. The org
 * link is kept only as an orgId string, not as a reference to the connection row.
 */
package com.quatatia.salesforce.jira.backup.model;

import com.quatatia.salesforce.ao.ZCSalesforceECA;

/**
 * Backup copy of one External Client App, keyed to its org by orgId (null when it has no connection).
 */
public class ZCSalesforceECAConnectionBackup {

	private String consumerKey;
	private String consumerSecret;
	private String orgAlias;
	private String orgId;

	public ZCSalesforceECAConnectionBackup() {
	}

	public ZCSalesforceECAConnectionBackup(ZCSalesforceECA eca) {
		consumerKey = eca.getConsumerKey();
		consumerSecret = eca.getConsumerSecret();
		orgAlias = eca.getOrgAlias();
		// getSalesforceConnection is called twice, once for the null test and once to read the
		// orgId. An app with no connection gets a null orgId instead of throwing.
		orgId = eca.getSalesforceConnection() == null ? null : eca.getSalesforceConnection().getOrgId();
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

	public String getOrgAlias() {
		return orgAlias;
	}

	public void setOrgAlias(String orgAlias) {
		this.orgAlias = orgAlias;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
