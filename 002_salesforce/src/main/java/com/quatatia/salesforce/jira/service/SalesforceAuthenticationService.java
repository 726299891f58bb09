/*
 * Declares Salesforce connection handling: logging in to an org, listing, creating and patching
 * connections and ECA connections, checking and synchronizing package versions and settings, and
 * producing PKCE values for the authorization flow.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.results.SfConnectionResult;
import com.quatatia.salesforce.jira.service.results.SfECAConnectionResult;

import java.util.List;

public interface SalesforceAuthenticationService {

    public SfConnectionResult login(Boolean isSandbox, String code, String ecaOrgAlias, String orgId, String customDomain) throws Exception;

    @Deprecated
    public List<SfConnectionResult> getConnections() throws Exception;

    public List<SfECAConnectionResult> getECAConnections() throws Exception;

    public List<SfConnectionResult> getConnectionsWithoutECA();

    /**
     * The secret is passed unencrypted. Encrypting it, if done at all, is up to the
     * implementation.
     */
    public boolean patchECAConnectionFields(Integer ecaId, String orgAlias, String consumerKey, String unencryptedConsumerSecret) throws Exception;

    public boolean patchConnectionFields(Integer ecaId, String orgId, String orgAlias, String customDomain, Boolean defaultOrg, String consumerKey, String unencryptedConsumerSecret) throws Exception;

    public void createECAConnection(String orgAlias, String consumerKey, String unencryptedConsumerSecret) throws Exception;

    /**
     * Only the first version check declares no checked exception, so callers can use it without a
     * try block.
     */
    public boolean areValidPackageMinorVersions(List<SfECAConnectionResult> connections);

    public boolean arePackageMinorVersionsDifferent(List<SfECAConnectionResult> connections) throws Exception;

    public void synchronizePackageSettings(ZSfContext context) throws Exception;

	/**
	 * Turns a PKCE code verifier into the code challenge sent with an authorization request.
	 */
	public String generateCodeChallenge(String code_verifier) throws Exception;

	public String generateAndStorePKCE() throws Exception;

	public void deletePKCEAttributes();

    /**
     * Pairs the standard SHA-256 digest name, usable with Java's MessageDigest, with "S256", the
     * PKCE code challenge method that hashes the verifier with SHA-256.
     */
    class HashAlgorithm {
        public static final String ALGORITHM_NAME = "SHA-256";
        public static final String ALGORITHM_PARAM = "S256";
    }

}
