/*
 * Stores and reads Salesforce OAuth connections and External Client App (ECA) consumer credentials
 * through two persistence services. Secrets are encrypted with ZSecurityService before they are
 * stored and decrypted when they are read. Access and refresh tokens are encrypted with the
 * connection's orgId as the key argument, while an ECA consumer secret is encrypted with its
 * consumer key, so changing a key means the matching secret must be re-encrypted. Reads that take
 * a ZSfContext look up the connection or ECA by the context id and throw
 * MissingSalesforceAuthenticationException when nothing is stored. Patch methods report whether
 * any field was written, and the attach methods link a stored connection to an ECA found by org
 * alias.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECA;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;
import com.quatatia.salesforce.ao.beans.SalesforceECABean;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.SalesforceAuthenticationServiceException;
import com.quatatia.salesforce.service.exception.DuplicateOrgAliasException;
import com.quatatia.salesforce.service.exception.MissingSalesforceAuthenticationException;
import com.quatatia.salesforce.service.exception.SalesforceCredentialsNotSavedException;
import com.quatatia.salesforce.service.exception.SalesforceECACredentialsException;
import com.quatatia.salesforce.service.exception.SalesforceECACredentialsNotDeletedException;
import com.quatatia.salesforce.service.exception.SalesforceECACredentialsNotSavedException;
import com.quatatia.salesforce.service.results.SalesforceCredentials;
import com.quatatia.salesforce.service.results.SalesforceECACredentials;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class SalesforceCredentialsServiceImpl implements SalesforceCredentialsService {
    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZCSalesforceECAService zcSalesforceECAService;
    /**
     * Every stored token and secret goes through this service, and the code decrypts each value
     * with the same second argument it was encrypted with: orgId for tokens and the consumer key
     * for consumer secrets.
     */
    private final ZSecurityService zSecurityService;

    public SalesforceCredentialsServiceImpl(ZCSalesforceConnectionService zcSalesforceConnectionService,
                                            ZCSalesforceECAService zcSalesforceECAService,
                                            ZSecurityService zSecurityService) {
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.zcSalesforceECAService = zcSalesforceECAService;
        this.zSecurityService = zSecurityService;
    }

    @Override
    public ZCSalesforceConnection saveCredentials(String accessToken, String instanceUrl,
                                                  String refreshToken, String idUrl, Boolean isSandbox,
                                                  String userName, String orgId, String orgName, String orgAlias,
                                                  Boolean defaultOrg, String connectionId, String customDomain) throws Exception {
        logger.info("Entering to saveCredentials(connectionId = " + connectionId + ", isSandbox=" + isSandbox+", orgId="+orgId+
                    ", orgName="+orgName+", orgAlias="+orgAlias+", defaultOrg="+defaultOrg+", customDomain="+customDomain+")");

        // When the caller passes no default flag, the new connection becomes the default only if
        // no stored connection has a non-null default flag. On an empty list allMatch returns
        // true, so the first connection ever saved becomes the default.
        Boolean isDefaultOrg = defaultOrg;
        if (defaultOrg == null) {
            isDefaultOrg = zcSalesforceConnectionService.listAll().stream().allMatch(connection -> connection.isDefaultOrg() == null);
        }

        // An alias that is already stored is rejected only when this orgId has no connection yet,
        // so saving credentials again for a known org skips the alias clash. The throw sits before
        // the try block, so it reaches the caller as DuplicateOrgAliasException and is not
        // wrapped.
        boolean existsOrgAlias = zcSalesforceConnectionService.existsOrgAlias(orgAlias);
        ZCSalesforceConnection existingConnection = zcSalesforceConnectionService.findByOrgId(orgId);
        if (existsOrgAlias && existingConnection == null) {
            throw new DuplicateOrgAliasException();
        }

        // For an org that is already stored, its non-null flag overrides both the argument and the
        // computed value. For example, passing defaultOrg=true for a stored org whose flag is
        // false keeps false.
        if (existingConnection != null && existingConnection.isDefaultOrg() != null) {
            isDefaultOrg = existingConnection.isDefaultOrg();
        }

        try {
            //Save tokens and instanceUrl in the database
            SalesforceConnectionBean salesforceConnectionBean = new SalesforceConnectionBean();
            // The refresh token is encrypted with orgId. getCredentials and the token update
            // methods use the stored orgId for the same purpose, so the two must stay in step.
            salesforceConnectionBean.setRefreshToken(zSecurityService.encrypt(refreshToken, orgId));
            // The refresh token timestamp is the save time, in epoch milliseconds.
            long refreshTokenUpdatedAt = System.currentTimeMillis();
            salesforceConnectionBean.setRefreshTokenUpdatedAt(refreshTokenUpdatedAt);
            salesforceConnectionBean.setAccessToken(zSecurityService.encrypt(accessToken, orgId));
            salesforceConnectionBean.setInstanceUrl(instanceUrl);
            salesforceConnectionBean.setIdentityUrl(idUrl);
            salesforceConnectionBean.setSandbox(isSandbox);
            salesforceConnectionBean.setUserName(userName);
            salesforceConnectionBean.setOrgId(orgId);
            salesforceConnectionBean.setOrgName(orgName);
            salesforceConnectionBean.setOrgAlias(orgAlias);
            salesforceConnectionBean.setDefaultOrg(isDefaultOrg);
            salesforceConnectionBean.setConnectionId(connectionId);
            salesforceConnectionBean.setCustomDomain(customDomain);

            return zcSalesforceConnectionService.createOrUpdate(salesforceConnectionBean);
        } catch (Exception exception) {
            // Any failure from encryption or persistence is wrapped in
            // SalesforceCredentialsNotSavedException, with the original exception as its cause.
            throw new SalesforceCredentialsNotSavedException(exception);
        }
    }

    @Override
    public void saveEcaCredentials(String orgAlias,
                                   String consumerKey,
                                   String unencryptedConsumerSecret) throws Exception {
        try {
            SalesforceECABean salesforceECABean = new SalesforceECABean();
            salesforceECABean.setOrgAlias(orgAlias);
            salesforceECABean.setConsumerKey(consumerKey);
            // The secret is encrypted with the consumer key as the key argument.
            // patchECAConnectionFields, getOAuthCredentials and getECACredentials depend on that
            // pairing to decrypt it.
            salesforceECABean.setConsumerSecret(zSecurityService.encrypt(unencryptedConsumerSecret, consumerKey));

            zcSalesforceECAService.createOrUpdate(salesforceECABean);
        } catch (Exception exception) {
            // Encryption and persistence failures are wrapped, keeping the original exception as
            // the cause.
            throw new SalesforceECACredentialsNotSavedException(exception);
        }
    }

    @Override
    public void removeEcaCredentials(Integer ecaId) throws Exception {
        try {
            // The connection link is cleared before the ECA row is deleted. If delete then throws,
            // the ECA stays detached, and either failure surfaces as
            // SalesforceECACredentialsNotDeletedException.
            zcSalesforceECAService.detachSalesforceConnection(ecaId);
            zcSalesforceECAService.delete(ecaId);
        } catch (Exception exception) {
            throw new SalesforceECACredentialsNotDeletedException(exception);
        }
    }

    @Override
    public boolean patchECAConnectionFields(Integer ecaId,
                                            String orgAlias,
                                            String consumerKey,
                                            String unencryptedConsumerSecret) throws Exception {
        // An unknown ecaId raises an unchecked IllegalStateException rather than one of the
        // service's own exceptions.
        ZCSalesforceECA salesforceECA = zcSalesforceECAService.findById(ecaId);
        if (salesforceECA == null) {
            throw new IllegalStateException("Cannot find External Client App.");
        }

        boolean changed = false;

        // Update Org Alias
        if (orgAlias != null && !Objects.equals(salesforceECA.getOrgAlias(), orgAlias)) {
            // The alias changes only when the new value is non-null and differs from the stored
            // one, so null cannot clear it. Availability is checked against ECAs only, before any
            // write, so a duplicate alias leaves the ECA untouched.
            ensureOrgAliasIsAvailable(orgAlias);

            zcSalesforceECAService.updateOrgAlias(ecaId, orgAlias);
            changed = true;
        }

        // Update Consumer Key And Secret
        boolean consumerKeyWasProvided = consumerKey != null;
        boolean consumerSecretWasProvided = unencryptedConsumerSecret != null;
        // A null argument means "keep the stored value". A change to either the key or the secret
        // rewrites both, because how the secret is encrypted depends on the key.
        if (consumerKeyWasProvided || consumerSecretWasProvided) {
            if (consumerKeyWasProvided && consumerSecretWasProvided) {
                zcSalesforceECAService.updateConsumerKeyAndSecret(ecaId, consumerKey, zSecurityService.encrypt(unencryptedConsumerSecret, consumerKey));
            } else if (consumerKeyWasProvided) {
                // When only the key changes, for example from A to B, the stored secret is
                // decrypted with A and re-encrypted with B, so it can still be read under the new
                // key.
                String previousUnencryptedConsumerSecret = zSecurityService.decrypt(salesforceECA.getConsumerSecret(), salesforceECA.getConsumerKey());
                zcSalesforceECAService.updateConsumerKeyAndSecret(ecaId,
                        consumerKey,
                        zSecurityService.encrypt(previousUnencryptedConsumerSecret, consumerKey));
            } else {
                // When only the secret changes, the stored key is kept and the new secret is
                // encrypted with it.
                zcSalesforceECAService.updateConsumerKeyAndSecret(ecaId,
                        salesforceECA.getConsumerKey(),
                        zSecurityService.encrypt(unencryptedConsumerSecret, salesforceECA.getConsumerKey()));
            }

            // The key and secret are not compared with the stored values, so supplying either one
            // reports a change even if it is identical.
            changed = true;
        }

        return changed;
    }

    @Override
    public boolean patchConnectionFields(Integer ecaId,
                                         String orgId,
                                         String orgAlias,
                                         String customDomain,
                                         Boolean defaultOrg,
                                         String consumerKey,
                                         String unencryptedConsumerSecret) throws Exception {
        // Both patches run before their results are combined, so the connection patch runs even
        // when the ECA patch changed nothing. The ECA writes happen before the connection is
        // looked up, so an unknown orgId throws after the ECA fields have already been updated.
        // The same orgAlias is applied to both the ECA and the connection.
        boolean ecaChanged = patchECAConnectionFields(ecaId, orgAlias, consumerKey, unencryptedConsumerSecret);
        boolean connectionChanged = patchSalesforceConnectionFields(orgId, orgAlias, customDomain, defaultOrg);

        return ecaChanged || connectionChanged;
    }

    /**
     * Throws when any ECA holds the alias. The caller invokes this only when the alias differs
     * from the ECA's own, so a match is always another ECA. Connection aliases are not checked
     * here.
     */
    private void ensureOrgAliasIsAvailable(String orgAlias) throws DuplicateOrgAliasException {
        ZCSalesforceECA existingECA = zcSalesforceECAService.findByOrgAlias(orgAlias);
        if (existingECA == null) {
            return;
        }

        throw new DuplicateOrgAliasException();
    }

    private boolean patchSalesforceConnectionFields(String orgId,
                                                    String orgAlias,
                                                    String customDomain,
                                                    Boolean defaultOrg) {
        // A missing connection raises an unchecked IllegalStateException.
        ZCSalesforceConnection salesforceConnection = zcSalesforceConnectionService.findByOrgId(orgId);
        if (salesforceConnection == null) {
            throw new IllegalStateException("Cannot find Salesforce connection.");
        }

        boolean changed = false;

        // Update Org Alias
        if (orgAlias != null && !Objects.equals(salesforceConnection.getOrgAlias(), orgAlias)) {
            // As with the ECA, a null alias means "no change", and only a different value is
            // written.
            zcSalesforceConnectionService.updateOrgAlias(salesforceConnection.getID(), orgAlias);
            changed = true;
        }

        // Update Default Org
        if (Boolean.TRUE.equals(defaultOrg) && !Boolean.TRUE.equals(salesforceConnection.isDefaultOrg())) {
            // Only an explicit true takes effect; false or null never clears the flag, and a
            // connection that is already the default is not written again.
            zcSalesforceConnectionService.updateDefaultOrg(salesforceConnection.getID());
            changed = true;
        }

        // Update Custom Domain
        if (customDomain != null && !Objects.equals(salesforceConnection.getCustomDomain(), customDomain)) {
            // A null custom domain leaves the stored one as it is, so this patch cannot clear the
            // domain.
            zcSalesforceConnectionService.updateCustomDomain(salesforceConnection.getID(), customDomain);
            changed = true;
        }

        return changed;
    }

    @Override
    public SalesforceCredentials getCredentials(ZSfContext zSfContext) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        // Null flags stored on the connection are read as false.
        boolean isSandbox = Boolean.TRUE.equals(zcSalesforceConnection.isSandbox());
        boolean isDefaultOrg = Boolean.TRUE.equals(zcSalesforceConnection.isDefaultOrg());
        String instanceUrl = zcSalesforceConnection.getInstanceUrl();
        // Both tokens are decrypted with the stored orgId, the same key argument used when they
        // were saved or updated.
        String accessToken = zSecurityService.decrypt(zcSalesforceConnection.getAccessToken(), zcSalesforceConnection.getOrgId());
        String refreshToken = zSecurityService.decrypt(zcSalesforceConnection.getRefreshToken(), zcSalesforceConnection.getOrgId());
        String connectionId = zcSalesforceConnection.getConnectionId();

        return new SalesforceCredentials(isSandbox, isDefaultOrg, instanceUrl, accessToken, refreshToken, connectionId);
    }

    @Override
    public String getInstanceUrl(ZSfContext zSfContext) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        return zcSalesforceConnection.getInstanceUrl();
    }

    @Override
    public String getCustomDomain(ZSfContext zSfContext) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        return zcSalesforceConnection.getCustomDomain();
    }

    @Override
    public String getConnectionId(ZSfContext zSfContext) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        return zcSalesforceConnection.getConnectionId();
    }

    @Override
    public Pair<String, String> getOAuthCredentials(ZSfContext zSfContext) throws Exception {
        // The ECA is found through the connection id held in the context, not by org alias.
        ZCSalesforceECA zcSalesforceECA = readZCECASalesforceConnection(zSfContext);

        String consumerKey = zcSalesforceECA.getConsumerKey();
        // The secret is decrypted with the consumer key it was encrypted under.
        String consumerSecret = zSecurityService.decrypt(zcSalesforceECA.getConsumerSecret(), consumerKey);

        return Pair.of(consumerKey, consumerSecret);
    }

    @Override
    public void updateInstanceUrl(ZSfContext zSfContext, String instanceUrl) throws Exception {
        // The result is not used; the lookup runs only so that a missing connection throws
        // MissingSalesforceAuthenticationException before anything is updated.
        readZCSalesforceConnection(zSfContext);

        zcSalesforceConnectionService.updateInstanceUrl(zSfContext.getId(), instanceUrl);
    }

    @Override
    public void updateAccessToken(ZSfContext zSfContext, String accessToken) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        // The new token is encrypted with the stored connection's orgId, matching saveCredentials
        // and getCredentials.
        zcSalesforceConnectionService.updateAccessToken(zSfContext.getId(), zSecurityService.encrypt(accessToken, zcSalesforceConnection.getOrgId()));
    }

    @Override
    public void updateRefreshTokenAndUpdatedAt(ZSfContext zSfContext, String refreshToken, long refreshTokenUpdatedAt) throws Exception {
        ZCSalesforceConnection zcSalesforceConnection = readZCSalesforceConnection(zSfContext);

        // The timestamp is stored as the caller supplies it, while the token is encrypted with the
        // stored orgId.
        zcSalesforceConnectionService.updateRefreshTokenAndUpdatedAt(zSfContext.getId(), zSecurityService.encrypt(refreshToken, zcSalesforceConnection.getOrgId()), refreshTokenUpdatedAt);
    }

    @Override
    public void saveConnectionId(String orgId, String connectionId) throws Exception {
        // Passes straight through, with no existence check and no encryption.
        zcSalesforceConnectionService.createOrUpdateConnectionId(orgId, connectionId);
    }

    private ZCSalesforceConnection readZCSalesforceConnection(ZSfContext zSfContext) throws MissingSalesforceAuthenticationException {
        ZCSalesforceConnection zcSalesforceConnection = zcSalesforceConnectionService.findById(zSfContext.getId());
        if (zcSalesforceConnection == null) {
            throw new MissingSalesforceAuthenticationException();
        }

        return zcSalesforceConnection;
    }

    private ZCSalesforceECA readZCECASalesforceConnection(ZSfContext zSfContext) throws MissingSalesforceAuthenticationException {
        ZCSalesforceECA zcSalesforceECA = zcSalesforceECAService.findBySalesforceConnectionId(zSfContext.getId());
        if (zcSalesforceECA == null) {
            throw new MissingSalesforceAuthenticationException();
        }

        return zcSalesforceECA;
    }

    @Override
    public void attachConnectionToECA(ZCSalesforceConnection salesforceConnection,
                                      String ecaOrgAlias) throws Exception {
        // With validation on, attaching fails if the connection is already linked to any ECA.
        attachConnectionToECA(salesforceConnection, ecaOrgAlias, true);
    }

    @Override
    public void detachConnectionFromECA(Integer ecaId) throws Exception {
        logger.info("Detaching Salesforce connection from existing Salesforce External Client App (ECA). ecaId=" + ecaId);
        // No lookup is done first, so an unknown ecaId is handled entirely by the persistence
        // service.
        zcSalesforceECAService.detachSalesforceConnection(ecaId);

        logger.info("Salesforce connection detached from existing Salesforce External Client App (ECA). ecaId=" + ecaId);
    }

    @Override
    public void attachConnectionToECAWithoutPreAssignmentValidation(
            ZCSalesforceConnection salesforceConnection,
            String ecaOrgAlias) throws Exception {
        // Skips the assignment check, so a connection that is already linked to an ECA can be
        // linked again.
        attachConnectionToECA(salesforceConnection, ecaOrgAlias, false);
    }

    @Override
    public SalesforceECACredentials getECACredentials(String orgAlias) throws Exception {
        // Stays null, and is returned as null, when no ECA has the alias; a blank alias throws
        // instead.
        SalesforceECACredentials credentials = null;

        if (StringUtils.isBlank(orgAlias)) {
            throw new SalesforceECACredentialsException("Org Alias is required.");
        }

        ZCSalesforceECA eca = zcSalesforceECAService.findByOrgAlias(orgAlias);
        if (eca != null) {
            String consumerKey = eca.getConsumerKey();
            String encryptedConsumerSecret = eca.getConsumerSecret();
            // An ECA that exists but has a blank key or a blank encrypted secret is treated as an
            // error rather than as "no credentials".
            if (StringUtils.isBlank(consumerKey)) {
                throw new SalesforceECACredentialsException("External Client App (ECA) consumer key is required.");
            }
            if (StringUtils.isBlank(encryptedConsumerSecret)) {
                throw new SalesforceECACredentialsException("External Client App (ECA) consumer secret is required.");
            }

            credentials = new SalesforceECACredentials();
            credentials.setOrgAlias(eca.getOrgAlias());
            credentials.setConsumerKey(consumerKey);
            credentials.setUnencryptedConsumerSecret(zSecurityService.decrypt(encryptedConsumerSecret, consumerKey));
            // hasConnection tells callers whether the ECA is already linked to a Salesforce
            // connection.
            credentials.setHasConnection(eca.getSalesforceConnection() != null);
        }

        return credentials;
    }

    private void attachConnectionToECA(ZCSalesforceConnection salesforceConnection,
                                       String ecaOrgAlias,
                                       boolean validateConnectionAssignment) throws Exception {
        // A null connection and an unknown alias both raise
        // SalesforceAuthenticationServiceException before anything is written.
        if(salesforceConnection == null) {
            throw new SalesforceAuthenticationServiceException("Salesforce connection was not found.");
        }

        ZCSalesforceECA zcSalesforceECA = zcSalesforceECAService.findByOrgAlias(ecaOrgAlias);
        if(zcSalesforceECA == null) {
            throw new SalesforceAuthenticationServiceException("Salesforce External Client App (ECA) was not found.");
        }

        // validate if connection is already attached to a Salesforce External Client App
        if(validateConnectionAssignment) {
            // This looks for any ECA holding the connection, including the target ECA itself, so
            // attaching again to the same ECA is also rejected.
            ZCSalesforceECA existingECA = zcSalesforceECAService.findBySalesforceConnectionId(salesforceConnection.getID());
            if(existingECA != null) {
                throw new SalesforceAuthenticationServiceException("Salesforce connection is already attached to another ECA.");
            }
        }

        logger.info("attaching Salesforce connection to ECA.");
        // Links the two records by their ids.
        zcSalesforceECAService.attachSalesforceConnection(zcSalesforceECA.getID(), salesforceConnection.getID());
    }
}
