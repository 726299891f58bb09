package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.results.SalesforceCredentials;
import com.quatatia.salesforce.service.results.SalesforceECACredentials;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stores, reads and updates Salesforce connection credentials and the ECA credentials that
 * connections can be attached to. Every method may throw any Exception.
 */
public interface SalesforceCredentialsService {

	ZCSalesforceConnection saveCredentials(String clientId, String clientSecret, String name, String orgId, Boolean isSandbox, String accessToken, String refreshToken, String connectionId, String eCAId, Boolean customDomain, String customDomainUrl, String orgName) throws Exception;

	void saveEcaCredentials(String ecaName, String clientId, String clientSecret) throws Exception;

	void removeEcaCredentials(Integer eCAId) throws Exception;

	/**
	 * The boolean result reports the outcome of the patch to the caller.
	 */
	boolean patchECAConnectionFields(Integer connectionId, String clientId, String clientSecret, String name) throws Exception;

	boolean patchConnectionFields(Integer connectionId, String name, String orgAlias, String orgId, Boolean isSandbox, String instanceUrl, String orgName) throws Exception;

	SalesforceCredentials getCredentials(ZSfContext zSfContext) throws Exception;
	
	String getInstanceUrl(ZSfContext zSfContext) throws Exception;

	String getCustomDomain(ZSfContext zSfContext) throws Exception;

	String getConnectionId(ZSfContext zSfContext) throws Exception;

	Pair<String, String> getOAuthCredentials(ZSfContext zSfContext) throws Exception;

	void updateInstanceUrl(ZSfContext zSfContext, String newInstanceUrl) throws Exception;

	void updateAccessToken(ZSfContext zSfContext, String newAccessToken) throws Exception;

	void updateRefreshTokenAndUpdatedAt(ZSfContext zSfContext, String newRefreshToken, long updatedAt) throws Exception;

	void saveConnectionId(String connectionId, String orgAlias) throws Exception;

	void attachConnectionToECA(ZCSalesforceConnection zcSfConnection, String eCAId) throws Exception;

	void detachConnectionFromECA(Integer connectionId) throws Exception;

	/**
	 * Differs from attachConnectionToECA only in skipping the pre-assignment validation, as its
	 * name states.
	 */
	void attachConnectionToECAWithoutPreAssignmentValidation(ZCSalesforceConnection zcSfConnection, String eCAId) throws Exception;

	SalesforceECACredentials getECACredentials(String eCAId) throws Exception;
	
}
