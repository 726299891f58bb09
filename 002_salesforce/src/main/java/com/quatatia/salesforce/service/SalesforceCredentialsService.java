/*
 * Declares storage operations for Salesforce connections and their ECA credentials: saving,
 * reading by org context or alias, patching fields, updating tokens, and attaching connections to
 * or detaching them from ECA records. Every method declares throws Exception, so callers must
 * handle any failure generically.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.results.SalesforceCredentials;
import com.quatatia.salesforce.service.results.SalesforceECACredentials;

import org.apache.commons.lang3.tuple.Pair;

public interface SalesforceCredentialsService {

	/**
	 * Takes every connection attribute as a separate argument and returns the stored connection
	 * entity.
	 */
	ZCSalesforceConnection saveCredentials(String accessToken, String instanceUrl, String refreshToken, String idUrl, Boolean isSandbox, String userName, String orgId, String orgName, String orgAlias, Boolean defaultOrg, String connectionId, String customDomain) throws Exception;

	void saveEcaCredentials(String ecaName, String clientId, String clientSecret) throws Exception;

	void removeEcaCredentials(Integer eCAId) throws Exception;

	/**
	 * Both patch methods report their outcome as a boolean on top of any thrown exception, and
	 * receive the consumer secret unencrypted.
	 */
	boolean patchECAConnectionFields(Integer ecaId, String orgAlias, String consumerKey, String unencryptedConsumerSecret) throws Exception;

	boolean patchConnectionFields(Integer ecaId, String orgId, String orgAlias, String customDomain, Boolean defaultOrg, String consumerKey, String unencryptedConsumerSecret) throws Exception;

	SalesforceCredentials getCredentials(ZSfContext zSfContext) throws Exception;
	
	String getInstanceUrl(ZSfContext zSfContext) throws Exception;

	String getCustomDomain(ZSfContext zSfContext) throws Exception;

	String getConnectionId(ZSfContext zSfContext) throws Exception;

	Pair<String, String> getOAuthCredentials(ZSfContext zSfContext) throws Exception;

	void updateInstanceUrl(ZSfContext zSfContext, String newInstanceUrl) throws Exception;

	void updateAccessToken(ZSfContext zSfContext, String newAccessToken) throws Exception;

	/**
	 * The refresh token and its update time, given as a long, are written together in one call.
	 */
	void updateRefreshTokenAndUpdatedAt(ZSfContext zSfContext, String newRefreshToken, long updatedAt) throws Exception;

	void saveConnectionId(String orgId, String connectionId) throws Exception;

	void attachConnectionToECA(ZCSalesforceConnection zcSfConnection, String ecaOrgAlias) throws Exception;

	void detachConnectionFromECA(Integer ecaId) throws Exception;

	void attachConnectionToECAWithoutPreAssignmentValidation(ZCSalesforceConnection zcSfConnection, String ecaOrgAlias) throws Exception;

	SalesforceECACredentials getECACredentials(String orgAlias) throws Exception;
	
}
