/*
 * Signs a Jira instance in to Salesforce through OAuth and manages the stored Salesforce
 * connections and the External Client App (ECA) records that own them. A login trades an
 * authorization code for tokens, reads the user's org and the package version, and decides whether
 * to replace, reuse or create a stored connection. It then links that connection to the chosen
 * ECA. Listing methods rebuild result objects from stored rows plus live identity and package
 * calls, and the version checks compare those results. PKCE helpers keep one code verifier in app
 * properties until deletePKCEAttributes clears it.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECA;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.IncompatiblePackageVersionException;
import com.quatatia.salesforce.jira.service.exception.SalesforceAuthenticationServiceException;
import com.quatatia.salesforce.jira.service.results.SfConnectionResult;
import com.quatatia.salesforce.jira.service.results.SfECAConnectionResult;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.ZSalesforceConstants;
import com.quatatia.salesforce.rest.service.ZSalesforceConceptService;
import com.quatatia.salesforce.rest.util.VersionUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.service.results.SalesforceECACredentials;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * Holds no per-login state of its own: every step reads or writes through the injected services,
 * so two logins for the same org can only be told apart by what those services have stored.
 */
public class SalesforceAuthenticationServiceImpl implements SalesforceAuthenticationService {

    private final Logger logger;

    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZCSalesforceECAService zcSalesforceECAService;
    private final ZAppProperties zAppProperties;
    private final JiraBaseUrls jiraBaseUrls;
    private final SalesforceResourceService salesforceResourceService;
    private final ZCSalesforceSettingsService zcSalesforceSettingsService;
    private final SalesforceCredentialsService salesforceCredentialsService;
    private final SalesforceConceptService salesforceConceptService;
    private final ZSalesforceConceptService zsalesforceConceptService;
    private final ZIssueFieldsMapper zIssueFieldsMapper;
    private final ZSfContextService zSfContextService;
    /**
     * Created once in the constructor and reused for every PKCE verifier, rather than seeded per
     * call.
     */
    private final SecureRandom secureRandom;
    /**
     * Appended to the Jira base URL to form the redirect URI sent in the token exchange; OAuth
     * requires it to equal the redirect URI used when the authorization code was issued.
     */
    private final String REDIRECT_PATH = "/plugins/servlet/oauth/_callback";
    /**
     * The three messages are used only by populatePackageInfoOrError: this one for HTTP 401 or 403
     * from the package call.
     */
    private final String PACKAGE_UNAUTHORIZED_MSG = "Unauthorized. make sure the profile for the Salesforce Integration User has access to quataTiaConnect package components and has enough permissions to create and update data";
    /**
     * Used when the package call answers HTTP 404.
     */
    private final String PACKAGE_NOT_INSTALLED_MSG = "quataTiaConnect package is not installed in your Salesforce instance. Make sure quataTiaConnect package is installed in the Salesforce instance you are authenticating.";
    /**
     * Used when the package reports isLegacyZIssue false but the stored connection has no
     * connection id.
     */
    private final String MISSING_JIRA_AUTHENTICATION = "Missing Jira Authentication in Salesforce. Go to Salesforce and log-in into Jira.";

    /**
     * Plain constructor injection; the credentials service arrives as the parameter
     * salesforceCredentialsServices and is stored in salesforceCredentialsService.
     */
    public SalesforceAuthenticationServiceImpl(ZCSalesforceConnectionService zcSalesforceConnectionService,
                                               ZCSalesforceECAService zcSalesforceECAService,
                                               ZAppProperties zAppProperties,
                                               JiraBaseUrls jiraBaseUrls,
                                               SalesforceResourceService salesforceResourceService,
                                               ZCSalesforceSettingsService zcSalesforceSettingsService,
                                               SalesforceCredentialsService salesforceCredentialsServices,
                                               SalesforceConceptService salesforceConceptService,
                                               ZSfContextService zSfContextService,
                                               ZIssueFieldsMapper zIssueFieldsMapper,
                                               ZSalesforceConceptService zsalesforceConceptService) {
        this.logger = Logger.getLogger(getClass());

        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.zcSalesforceECAService = zcSalesforceECAService;
        this.zAppProperties = zAppProperties;
        this.jiraBaseUrls = jiraBaseUrls;
        this.salesforceResourceService = salesforceResourceService;
        this.zcSalesforceSettingsService = zcSalesforceSettingsService;
        this.salesforceCredentialsService = salesforceCredentialsServices;
        this.salesforceConceptService = salesforceConceptService;
        this.zSfContextService = zSfContextService;
        this.zIssueFieldsMapper = zIssueFieldsMapper;
        this.zsalesforceConceptService = zsalesforceConceptService;
        this.secureRandom = new SecureRandom();
    }

    /**
     * Runs one OAuth login for the ECA named by ecaOrgAlias. A blank orgId means a new connection;
     * any other orgId means replace, where "default" targets the default connection and anything
     * else must equal the org the user logs into. Local checks come first, then the code exchange,
     * identity call and package check, each of which can throw before anything is saved. Only
     * after resolveExistingSalesforceConnection does saveCredentials store the tokens, and the ECA
     * link is made last.
     */
    @Override
    public SfConnectionResult login(Boolean isSandbox, String code,  String ecaOrgAlias, String orgId, String customDomain) throws Exception {
        boolean isNewConnection;
        Boolean isDefaultOrg = null;
        String initialConnectionId = null;
        Integer currentSfConnectionId = null;

        // The authorization code is left out of the log line on purpose; only routing parameters
        // are written.
        logger.info("Entering to login(isSandbox=" + isSandbox + ", ecaOrgAlias=" + ecaOrgAlias + ", orgId=" + orgId + ", customDomain=" + customDomain + ")");

        // If there's no orgId passed, it is asumed we're creating a new connection
        isNewConnection = StringUtils.isBlank(orgId);

        // Checked before any remote call, so a missing alias never consumes the one-time
        // authorization code.
        if(StringUtils.isBlank(ecaOrgAlias)){
            throw new SalesforceAuthenticationServiceException("Org Alias cannot be empty.");
        }

        // The consumer key and decrypted secret of this ECA are what the token exchange
        // authenticates with.
        SalesforceECACredentials salesforceECACredentials = salesforceCredentialsService.getECACredentials(ecaOrgAlias);

        if(salesforceECACredentials == null){
            throw new SalesforceAuthenticationServiceException("Salesforce External Client App (ECA) was not found.");
        }

        String consumerKey = salesforceECACredentials.getConsumerKey();
        String unencryptedConsumerSecret = salesforceECACredentials.getUnencryptedConsumerSecret();

        //Save pre-login state for determining eventual ECA assignments.
        boolean ecaInitiallyHadConnection = salesforceECACredentials.isHasConnection();

        // If it is a replace login, we need to keep the connection id and default org
        // so we replace the existing ones instead of creating new ones
        if (!isNewConnection){
            // isNewConnection is false here, so orgId is not blank; the only case turned into null
            // is "default". Example: orgId "default" looks up the context with null, orgId
            // "00DABC" looks it up with "00DABC".
            String legacyOrgId = null;
            if(StringUtils.isNotBlank(orgId) && !orgId.equals("default")){
                legacyOrgId = orgId;
            }
            ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(legacyOrgId);
            // The context id is used as the connection row id. If no row is found, the three
            // captured values stay null and resolveExistingSalesforceConnection later rejects the
            // replace.
            ZCSalesforceConnection zcSalesforceConnection = zcSalesforceConnectionService.findById(zSfContext.getId());

            if(zcSalesforceConnection != null){
                // These three values are handed to saveCredentials so a replace keeps the same
                // row, default flag and connection id instead of creating new ones.
                currentSfConnectionId = zcSalesforceConnection.getID();
                isDefaultOrg = zcSalesforceConnection.isDefaultOrg();
                initialConnectionId = zcSalesforceConnection.getConnectionId();
            }
        }

        // Consumes the authorization code; from here on a failure needs a fresh sign-in to retry.
        OAuthCredentialsParams oAuthCredentialsParams = exchangeAuthorizationCode(customDomain, isSandbox, code, consumerKey, unencryptedConsumerSecret);

        // The org id returned here, not the orgId argument, is the one saved and looked up from
        // now on.
        UserInfoParams userInfoParams = getUserInfo(isSandbox, oAuthCredentialsParams);

        // We want to reject a replace if the logged in org id is different than the actual connected org id
        // if we don't scape "default", we are trying to reconnect a default org connection
        if(!isNewConnection && !orgId.equals("default") &&!orgId.equals(userInfoParams.getOrgId())){
            // Example: replacing orgId "00DA" while the token belongs to "00DB" throws here, after
            // the code was already exchanged but before anything is stored.
            throw new SalesforceAuthenticationServiceException("You are logging into a different Salesforce org than the one currently logged in. Please create a new connection if you want to log into a different Salesforce org.");
        }

        // if no errors we proceed to check the package and its version
        PackageInfoParams packageInfoParams = getPackageInfo(isSandbox, oAuthCredentialsParams);

        // ecaOrgAlias was checked non-blank above, so the alias is always upper-cased here; "dev"
        // becomes "DEV" for the resolve, save and attach calls.
        String upperOrgAlias = null;

        if(StringUtils.isNotBlank(ecaOrgAlias)){
            upperOrgAlias = ecaOrgAlias.toUpperCase();
        }

        // Must run before saveCredentials, since it inspects the row stored for this org before
        // the save changes it. A true result means it already linked that row to the ECA.
        boolean existingConnectionWasAttached = resolveExistingSalesforceConnection(currentSfConnectionId, userInfoParams.getOrgId(), isNewConnection, oAuthCredentialsParams.getInstanceUrl(), ecaInitiallyHadConnection, upperOrgAlias);
        // For a new connection isDefaultOrg and initialConnectionId are null; for a replace they
        // carry the captured values of the row being replaced.
        ZCSalesforceConnection salesforceConnection = salesforceCredentialsService.saveCredentials(oAuthCredentialsParams.getAccessToken(),
                oAuthCredentialsParams.getInstanceUrl(),
                oAuthCredentialsParams.getRefreshToken(),
                oAuthCredentialsParams.getIdUrl(),
                isSandbox,
                userInfoParams.getUserName(),
                userInfoParams.getOrgId(),
                packageInfoParams.getOrgName(),
                upperOrgAlias,
                isDefaultOrg,
                initialConnectionId,
                customDomain);

        //If the ECA does not have an already pre-assigned connection, and the connection is brand-new, assign it to the selected ECA.
        if(salesforceConnection != null && !(ecaInitiallyHadConnection || existingConnectionWasAttached)){
            // Runs only when the ECA had no connection before login and resolve did not attach
            // one. Example: ECA empty and resolve false attaches the saved row here; ECA empty and
            // resolve true skips it; ECA already linked always skips it.
            salesforceCredentialsService.attachConnectionToECA(salesforceConnection, upperOrgAlias);
        }



        // Carries only sandbox flag, instance, org id and custom domain; row id, user and package
        // fields are left unset.
        SfConnectionResult sfConnectionResult = new SfConnectionResult();
        sfConnectionResult.setSandbox(isSandbox);
        sfConnectionResult.setInstance(oAuthCredentialsParams.getInstanceUrl());
        sfConnectionResult.setOrgId(userInfoParams.getOrgId());
        sfConnectionResult.setCustomDomain(customDomain);

        return sfConnectionResult;
    }

    /**
     * Returns every stored connection that has a sandbox flag, each enriched with a live identity
     * call and a package call, so the cost grows with the number of rows.
     */
    @Override
    @Deprecated
    public List<SfConnectionResult> getConnections() throws Exception {
        List<ZCSalesforceConnection> zcSalesforceConnections = zcSalesforceConnectionService.listAll();

        List<SfConnectionResult> connections = new ArrayList<>();

        for (ZCSalesforceConnection zcSalesforceConnection : zcSalesforceConnections) {
            // Ignoring stale connection objects ao without any data
            if (zcSalesforceConnection.isSandbox() == null) {
                // A row whose sandbox flag is null is treated as holding no data and produces no
                // result.
                continue;
            }

            SfConnectionResult sfConnectionResult = new SfConnectionResult();
            sfConnectionResult.setId(zcSalesforceConnection.getID());
            sfConnectionResult.setSandbox(zcSalesforceConnection.isSandbox());
            sfConnectionResult.setDefaultOrg(zcSalesforceConnection.isDefaultOrg());
            sfConnectionResult.setInstance(zcSalesforceConnection.getInstanceUrl());
            sfConnectionResult.setOrgId(zcSalesforceConnection.getOrgId());
            sfConnectionResult.setConnectionId(zcSalesforceConnection.getConnectionId());
            sfConnectionResult.setCustomDomain(zcSalesforceConnection.getCustomDomain());

            // The context is looked up by the row's org id and used for both remote calls.
            ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(sfConnectionResult.getOrgId());

            JSONObject idResponse = null;
            // An identity failure is kept on the result as its error message instead of failing
            // the whole list.
            try {
                idResponse = salesforceResourceService.getSfUserIdentity(zSfContext, zcSalesforceConnection.getIdentityUrl());
            } catch (Exception exception) {
                logger.warn("Could not retrieve Salesforce User Info", exception);
                sfConnectionResult.setErrorMessage(exception.getMessage());
            }

            // Connected is true only when the live identity call returned a body; otherwise the
            // stored username is shown.
            if (idResponse != null) {
                sfConnectionResult.setConnected(true);
                sfConnectionResult.setUser(idResponse.getString("username"));
            } else {
                sfConnectionResult.setConnected(false);
                sfConnectionResult.setUser(zcSalesforceConnection.getUserName());
            }

            // Only SfResponseErrorException is caught inside; any other exception from the package
            // call ends the whole listing.
            populatePackageInfoOrError(zSfContext, sfConnectionResult);

            connections.add(sfConnectionResult);
        }

        return connections;
    }



    /**
     * Returns one result per stored ECA. The connection part is filled only when the ECA links to
     * a row that still exists, using the same identity and package enrichment as getConnections.
     */
    @Override
    public List<SfECAConnectionResult> getECAConnections() throws Exception {
        List<ZCSalesforceECA> zcSalesforceECAList = zcSalesforceECAService.listAll();

        List<SfECAConnectionResult> sfECAConnectionResults = new ArrayList<>();

        // We will iterate over the saved ECAs
        for (ZCSalesforceECA zcSalesforceECA: zcSalesforceECAList) {
            SfECAConnectionResult sfECAConnectionResult = new SfECAConnectionResult();

            ZCSalesforceConnection zcSalesforceConnection = zcSalesforceECA.getSalesforceConnection();

            //First, we make sure that the registered ECA is still pointing to an existing salesforce connection.
            if(zcSalesforceConnection != null) {
                // The linked row is read again by id to confirm it still exists before any remote
                // call is made for it.
                ZCSalesforceConnection existingConnection = zcSalesforceConnectionService.findById(zcSalesforceConnection.getID());

                if(existingConnection != null){
                    SfConnectionResult sfConnectionResult = new SfConnectionResult();
                    sfConnectionResult.setId(zcSalesforceConnection.getID());
                    sfConnectionResult.setDefaultOrg(zcSalesforceConnection.isDefaultOrg());
                    sfConnectionResult.setSandbox(zcSalesforceConnection.isSandbox());
                    sfConnectionResult.setInstance(zcSalesforceConnection.getInstanceUrl());
                    sfConnectionResult.setOrgId(zcSalesforceConnection.getOrgId());
                    sfConnectionResult.setConnectionId(zcSalesforceConnection.getConnectionId());
                    sfConnectionResult.setCustomDomain(zcSalesforceConnection.getCustomDomain());

                    ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(sfConnectionResult.getOrgId());

                    JSONObject idResponse = null;
                    try {
                        idResponse = salesforceResourceService.getSfUserIdentity(zSfContext, zcSalesforceConnection.getIdentityUrl());
                    } catch (Exception exception) {
                        logger.warn("Could not retrieve Salesforce User Info", exception);
                        sfConnectionResult.setErrorMessage(exception.getMessage());
                    }

                    if (idResponse != null) {
                        sfConnectionResult.setConnected(true);
                        sfConnectionResult.setUser(idResponse.getString("username"));
                    } else {
                        sfConnectionResult.setConnected(false);
                        sfConnectionResult.setUser(zcSalesforceConnection.getUserName());
                    }

                    populatePackageInfoOrError(zSfContext, sfConnectionResult);

                    sfECAConnectionResult.setConnection(sfConnectionResult);
                }else{
                    // A link to a vanished row is removed as a side effect of listing, and this
                    // ECA's result is returned with no connection.
                    logger.warn("Salesforce External Client App (ECA) register points to a deleted Salesforce connection. ecaId=" + zcSalesforceECA.getID() + ", connectionId=" + zcSalesforceConnection.getID());

                    //We try to just detach the ECA from the old connection
                    salesforceCredentialsService.detachConnectionFromECA(zcSalesforceECA.getID());
                }
            }

            // Alias, id and consumer key are set for every ECA, whether or not it has a usable
            // connection.
            sfECAConnectionResult.setEcaOrgAlias(zcSalesforceECA.getOrgAlias());
            sfECAConnectionResult.setEcaId(zcSalesforceECA.getID());
            sfECAConnectionResult.setEcaConsumerKey(zcSalesforceECA.getConsumerKey());

            sfECAConnectionResults.add(sfECAConnectionResult);
        }

        return sfECAConnectionResults;
    }

    /**
     * Returns stored rows that no ECA points to, with only alias, org id and stored username. It
     * makes no remote calls but one ECA lookup per row.
     */
    @Override
    public List<SfConnectionResult> getConnectionsWithoutECA() {
        List<ZCSalesforceConnection> listZCSalesforceConnection = zcSalesforceConnectionService.listAll();

        List<SfConnectionResult> connectionsWithouECA = new ArrayList<>();

        for(ZCSalesforceConnection connection: listZCSalesforceConnection){
            ZCSalesforceECA eca = zcSalesforceECAService.findBySalesforceConnectionId(connection.getID());

            if(eca == null){
                SfConnectionResult sfConnectionResult = new SfConnectionResult();
                sfConnectionResult.setOrgAlias(connection.getOrgAlias());
                sfConnectionResult.setOrgId(connection.getOrgId());
                sfConnectionResult.setUser(connection.getUserName());
                connectionsWithouECA.add(sfConnectionResult);
            }
        }

        return connectionsWithouECA;
    }

    /**
     * Fills the package fields of a result in place. HTTP errors become user messages and leave
     * pkgAvailable false; exceptions of any other type propagate to the caller.
     */
    private void populatePackageInfoOrError(ZSfContext zSfContext, SfConnectionResult sfConnectionResult) throws Exception {
        // check for package and get version
        JSONObject pkgInfo = null;
        try {
            pkgInfo = salesforceResourceService.getSfPackageInfo(zSfContext);
        } catch (SfResponseErrorException sfResponseErrorException) {
            logger.warn("Could not retrieve Salesforce Package Info", sfResponseErrorException);

            // Example: a 403 or 401 gets the unauthorized message, a 404 the not-installed
            // message, and a 500 the generic text with the exception message appended.
            if (sfResponseErrorException.getStatusCode() == 403
                    || sfResponseErrorException.getStatusCode() == 401) {
                sfConnectionResult.setPkgErrorMessage(this.PACKAGE_UNAUTHORIZED_MSG);
            } else if (sfResponseErrorException.getStatusCode() == 404) {
                sfConnectionResult.setPkgErrorMessage(this.PACKAGE_NOT_INSTALLED_MSG);
            } else {
                sfConnectionResult.setPkgErrorMessage("Can't connect to quataTiaConnect package. " + sfResponseErrorException.getMessage());
            }
        }

        if (pkgInfo != null) {
            // A missing or null isLegacyZIssue counts as legacy. Example:
            // {"packageVersion":"1.17.0"} gives legacy true and a usable package;
            // {"isLegacyZIssue":false} with a blank connection id gets the missing-authentication
            // message and pkgAvailable is not set.
            boolean legacyZIssue = (pkgInfo.has("isLegacyZIssue") && !pkgInfo.isNull("isLegacyZIssue")) ? pkgInfo.getBoolean("isLegacyZIssue") : true;
            if (legacyZIssue == false && StringUtils.isBlank(sfConnectionResult.getConnectionId())) {
                sfConnectionResult.setPkgErrorMessage(MISSING_JIRA_AUTHENTICATION);
            } else {
                // Missing or null version and user fields become empty strings, which
                // areValidPackageMinorVersionsForConnections later treats as an unknown version.
                String pkgVersion = (pkgInfo.has("packageVersion") && !pkgInfo.isNull("packageVersion")) ? pkgInfo.getString("packageVersion") : "";
                String integrationUser = (pkgInfo.has("jiraUser") && !pkgInfo.isNull("jiraUser")) ? pkgInfo.getString("jiraUser") : "";

                sfConnectionResult.setPkgAvailable(true);
                sfConnectionResult.setPkgVersion(pkgVersion);
                sfConnectionResult.setPkgIntegrationUser(integrationUser);
            }
        } else {
            sfConnectionResult.setPkgAvailable(false);
        }
    }

    /**
     * Delegates unchanged; the boolean is whatever the credentials service returns.
     */
    @Override
    public boolean patchECAConnectionFields(Integer ecaId, String orgAlias, String consumerKey, String unencryptedConsumerSecret) throws Exception {
        return salesforceCredentialsService.patchECAConnectionFields(ecaId, orgAlias, consumerKey, unencryptedConsumerSecret);
    }

    /**
     * Delegates unchanged, including the first argument named ecaId.
     */
    @Override
    public boolean patchConnectionFields(Integer ecaId, String orgId, String orgAlias, String customDomain, Boolean defaultOrg, String consumerKey, String unencryptedConsumerSecret) throws Exception {
        return salesforceCredentialsService.patchConnectionFields(ecaId, orgId, orgAlias, customDomain, defaultOrg, consumerKey, unencryptedConsumerSecret);
    }

    /**
     * Stores a new ECA through the credentials service; no Salesforce call is made here.
     */
    @Override
    public void createECAConnection(String orgAlias, String consumerKey, String unencryptedConsumerSecret) throws Exception{
        salesforceCredentialsService.saveEcaCredentials(orgAlias, consumerKey, unencryptedConsumerSecret);
    }


    /**
     * Drops ECAs that have no connection, then validates the rest; results are changed in place,
     * so callers see the version messages on the same objects.
     */
    @Override
    public boolean areValidPackageMinorVersions(@MonotonicNonNull List<SfECAConnectionResult> ecaConnectionResults) {
        List<SfConnectionResult> connectionResults = new ArrayList<>();
        for (SfECAConnectionResult sfECAConnectionResult: ecaConnectionResults) {
            SfConnectionResult sfConnectionResult = sfECAConnectionResult.getConnection();

            if(sfConnectionResult != null){
                connectionResults.add(sfConnectionResult);
            }
        }

        return areValidPackageMinorVersionsForConnections(connectionResults);
    }

    /**
     * Returns false when any version is older than the required minimum, and marks that result
     * unavailable with a message. A blank version is also marked unavailable but leaves the return
     * value unchanged. Example: versions "1.15.2" and "" give false with both flagged; a lone ""
     * gives true with it flagged; an empty list gives true.
     */
    private boolean areValidPackageMinorVersionsForConnections(List<SfConnectionResult> connectionResults) {
        boolean valid = true;

        if(connectionResults == null){
            return true;
        }

        if (!connectionResults.isEmpty()) {
            VersionUtils.Version version;
            for (SfConnectionResult sfConnectionResult: connectionResults) {
                if (StringUtils.isNotBlank(sfConnectionResult.getPkgVersion())) {
                    version = VersionUtils.parse(sfConnectionResult.getPkgVersion());
                    if (VersionUtils.isOlderThan(version, ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION)) {
                        sfConnectionResult.setPkgAvailable(false);
                        sfConnectionResult.setPkgErrorMessage("Incompatible package version. quataTiaConnect Salesforce Package v" + ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION + " or higher is required.");
                        valid = false;
                    }
                } else {
                    sfConnectionResult.setPkgAvailable(false);
                    sfConnectionResult.setPkgErrorMessage("Unable to determine version of the quataTiaConnect Salesforce package. Please make sure the Integration User account used to authenticate to Salesforce has the needed package license and permissions.");
                }
            }
        }
        return valid;
    }


    // Returns true for a null list; false if there are less than 2 connections
    // or if the connections have the same minor version (16.12.0 == 16.12.3)
    @Override
    public boolean arePackageMinorVersionsDifferent(List<SfECAConnectionResult> ecaConnectionResults) throws Exception {
        if(ecaConnectionResults == null){
            return true;
        }

        // ECAs without a connection are dropped first, so two ECAs of which only one is connected
        // yield a one-item list and therefore false.
        List<SfConnectionResult> connectionResults = new ArrayList<>();
        for (SfECAConnectionResult sfECAConnectionResult: ecaConnectionResults) {
            SfConnectionResult sfConnectionResult = sfECAConnectionResult.getConnection();

            if(sfConnectionResult != null){
                connectionResults.add(sfConnectionResult);
            }
        }

        return arePackageMinorVersionsDifferentForConnections(connectionResults);
    }

    /**
     * Compares every later connection's version with the first one's using
     * VersionUtils.areMinorVersionsEquals. Fewer than two entries returns false without parsing. A
     * blank first version throws, while blank later versions are skipped.
     */
    public boolean arePackageMinorVersionsDifferentForConnections(List<SfConnectionResult> connectionResults) throws Exception {
        VersionUtils.Version cachedVersion;
        VersionUtils.Version currentVersion;
        boolean differentMinorVersions = false;

        if (connectionResults.size() > 1) {
            SfConnectionResult firstSfConnection = connectionResults.get(0);
            if (StringUtils.isNotBlank(firstSfConnection.getPkgVersion())) {
                cachedVersion = VersionUtils.parse(firstSfConnection.getPkgVersion());
            } else {
                throw new SalesforceAuthenticationServiceException("Unable to determine version of the quataTiaConnect Salesforce package. Please make sure the Integration User account used to authenticate to Salesforce has the needed package license and permissions.");
            }
            for (SfConnectionResult sfConnectionResult: connectionResults.subList(1, connectionResults.size())) {
                if (StringUtils.isNotBlank(sfConnectionResult.getPkgVersion())) {
                    currentVersion = VersionUtils.parse(sfConnectionResult.getPkgVersion());

                    // Once true the flag stays true; later versions are still parsed but no longer
                    // compared.
                    differentMinorVersions = differentMinorVersions || !VersionUtils.areMinorVersionsEquals(cachedVersion, currentVersion);
                }
            }
        }
        return differentMinorVersions;
    }

    /**
     * Fetches concept and settings data in one call and hands each non-empty section to its
     * synchronizer. ZSfConceptProperties and ZIssueMappingSettings are read without a has check
     * and must be present in the response; only ZGeneralSettings may be absent.
     */
    @Override
    public void synchronizePackageSettings(ZSfContext context) throws Exception {
        JSONObject conceptAndSettings = this.salesforceResourceService.getSalesforceConceptAndSettings(context);
        if (conceptAndSettings.getJSONObject("ZSfConceptProperties").length() > 0) {
            this.zsalesforceConceptService.synchronizeConcepts(context, conceptAndSettings.getJSONObject("ZSfConceptProperties"));
        }
        if (conceptAndSettings.getJSONObject("ZIssueMappingSettings").length() > 0) {
            this.zIssueFieldsMapper.synchronizeIssueMappings(context, conceptAndSettings.getJSONObject("ZIssueMappingSettings"));
        }
        if (conceptAndSettings.has("ZGeneralSettings") && conceptAndSettings.getJSONObject("ZGeneralSettings").length() > 0) {
            this.zcSalesforceSettingsService.synchronizeZGeneralSettings(context, conceptAndSettings.getJSONObject("ZGeneralSettings"));
        }
    }

    /**
     * Makes a PKCE verifier from 32 random bytes; base64url without padding turns them into 43
     * characters, the shortest length RFC 7636 allows. Only one verifier is kept, so starting a
     * second flow overwrites the first. The returned value is the S256 challenge, while the
     * verifier stays in app properties.
     */
    @Override
    public String generateAndStorePKCE() throws Exception {
        byte[] codeVerifier = new byte[32];

        secureRandom.nextBytes(codeVerifier);

        String codeVerifierText = Base64.getUrlEncoder().withoutPadding().encodeToString(codeVerifier);

        this.zAppProperties.setSalesforceCodeVerifier(codeVerifierText);

        return generateCodeChallenge(codeVerifierText);
    }

    @Override
    public void deletePKCEAttributes() {
        // Clearing to null removes the single stored verifier, so any flow still waiting on it
        // loses it.
        this.zAppProperties.setSalesforceCodeVerifier(null);
    }

    /**
     * Computes the S256 challenge: SHA-256 of the verifier, then base64url without padding, always
     * 43 characters for a 32-byte digest. getBytes uses the platform charset, which gives the same
     * bytes for the ASCII verifier. Every exception, including one from a null verifier, is logged
     * and rethrown as a service exception.
     */
    @Override
    public String generateCodeChallenge(String codeVerifier) throws Exception {
        try {
            byte[] bytes = codeVerifier.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            byte[] digest = md.digest();

            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        }catch(Exception e){
            logger.error("Unable to generate code challenge for PKCE extension", e);
            throw new SalesforceAuthenticationServiceException("Unable to generate code challenge for PKCE extension.");
        }
    }

    /**
     * A non-blank custom domain is used as is and wins over the sandbox flag. Example:
     * customDomain "" with isSandbox true posts to the test host; with isSandbox false, to the
     * login host. The response must contain all four fields read below, or getString throws.
     */
    private OAuthCredentialsParams exchangeAuthorizationCode(String customDomain, Boolean isSandbox, String code, String consumerKey, String unencryptedConsumerSecret) throws Exception {
        logger.info("Entering to exchangeAuthorizationCode(customDomain=" + customDomain + ", isSandbox=" + isSandbox + ")" );
        String authenticationUrl = customDomain;

        if(StringUtils.isBlank(customDomain)){
            authenticationUrl = "https://login.salesforce.com";

            if (isSandbox) {
                authenticationUrl = "https://test.salesforce.com";
            }
        }

        // Built from the current Jira base URL each call, so a changed base URL changes the
        // redirect sent to Salesforce.
        String redirectUrl = jiraBaseUrls.baseUrl() + this.REDIRECT_PATH;

        JSONObject oauthResponse = salesforceResourceService.retrieveOAuthCredentials(consumerKey, unencryptedConsumerSecret, authenticationUrl, code, redirectUrl);

        return new OAuthCredentialsParams(
            oauthResponse.getString("instance_url"),
            oauthResponse.getString("access_token"),
            oauthResponse.getString("refresh_token"),
            oauthResponse.getString("id")
        );
    }

    /**
     * Uses the tokens just issued rather than a stored context, because no connection has been
     * saved yet at this point of login.
     */
    private UserInfoParams getUserInfo (Boolean isSandBox, OAuthCredentialsParams oAuthCredentialsParams) throws Exception {
        logger.info("Entering to getUserInfo(isSandBox=" + isSandBox + ")");

        // get user info and org id
        JSONObject idResponse = salesforceResourceService.getSfUserIdentity(isSandBox,
                oAuthCredentialsParams.getInstanceUrl(),
                oAuthCredentialsParams.getAccessToken(),
                oAuthCredentialsParams.getRefreshToken(),
                oAuthCredentialsParams.getIdUrl());

        return new UserInfoParams(
                idResponse.getString("organization_id"),
                idResponse.getString("username")
        );
    }

    /**
     * Rejects the login with IncompatiblePackageVersionException when the package is older than
     * the required version, before any credentials are stored. All four fields must be present in
     * the response or a getString or getBoolean call throws.
     */
    private PackageInfoParams getPackageInfo(Boolean isSandBox, OAuthCredentialsParams oAuthCredentialsParams) throws Exception {
        logger.info("Entering to getPackageInfo(isSandBox=" + isSandBox + ")");

        // check for package and get version
        JSONObject pkgInfo = salesforceResourceService.getSfPackageInfo(isSandBox,
                oAuthCredentialsParams.getInstanceUrl(),
                oAuthCredentialsParams.getAccessToken(),
                oAuthCredentialsParams.getRefreshToken());

        VersionUtils.Version version = VersionUtils.parse(pkgInfo.getString("packageVersion"));
        if (VersionUtils.isOlderThan(version, ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION)) {
            throw new IncompatiblePackageVersionException(ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION);
        }

        return new PackageInfoParams(
                pkgInfo.getString("packageVersion"),
                pkgInfo.getString("jiraUser"),
                pkgInfo.getString("organizationName"),
                pkgInfo.getBoolean("multiJira")
        );
    }

    /**
     * Checks a login against the connections already stored for the org and, when a new login matches
     * a stored connection that no ECA owns, attaches that connection to the given ECA.
     *
     * @return true if an existing connection was attached to the ECA
     */
    private boolean resolveExistingSalesforceConnection(Integer currentSfConnectionId, String orgId, boolean isNewConnection, String instanceUrl, boolean ecaHasConnection, String ecaOrgAlias) throws Exception{
        logger.info("Entering resolveExistingSalesforceConnection(currentSfConnectionId=" + currentSfConnectionId + ", orgId=" + orgId + ", isNewConnection=" + isNewConnection + ", instanceUrl=" + instanceUrl + ", ecaHasConnection=" + ecaHasConnection + ", ecaOrgAlias=" + ecaOrgAlias + ")");
        //A replace login needs an existing connection to replace.
        if(!isNewConnection && currentSfConnectionId == null){
            // A replace whose original row was not found in login lands here and reuses the
            // org-mismatch message.
            throw new SalesforceAuthenticationServiceException("You are logging into a different Salesforce org than the one currently logged in. Please create a new connection if you want to log into a different Salesforce org.");
        }

        // The lookup uses the org id from the identity response; a null result means the org has
        // no stored row and the method returns false.
        ZCSalesforceConnection existingZCSalesforceConnection = zcSalesforceConnectionService.findByOrgId(orgId);

        // handling the "You are already connected to Salesforce..." error
        if(isNewConnection && existingZCSalesforceConnection != null){
            // If the sfConn already exists and it belongs to an assigned ECA, we will just throw an exception indicating it is already connected.
            if(ecaHasConnection && StringUtils.isNotBlank(existingZCSalesforceConnection.getOrgAlias())){
                //   - TL;DR, 'FIRST GUY' WINS
                throw new SalesforceAuthenticationServiceException("quataTiaConnect is already connected to " + instanceUrl + ".");
            }
            //If the ECA is not assigned to a connection, and the sfConn already exists but is not assigned to an ECA, we determine to just silently assign the connection to the selected ECA.
            else if(!ecaHasConnection){
                // Before reusing the stored row, checks whether some other ECA already owns it.
                ZCSalesforceECA existingECA = zcSalesforceECAService.findBySalesforceConnectionId(existingZCSalesforceConnection.getID());

                if(existingECA != null){
                    //  - TL;DR we tried to save a connection that already exists
                    throw new SalesforceAuthenticationServiceException("quataTiaConnect is already connected to " + instanceUrl + ".");
                }

                // The row is linked without the usual pre-assignment check, then true tells login
                // to skip its own attach; saveCredentials still runs afterwards and stores the new
                // tokens.
                salesforceCredentialsService.attachConnectionToECAWithoutPreAssignmentValidation(existingZCSalesforceConnection, ecaOrgAlias);
                return true;
            }
            //Otherwise the 'saveCredentials' method is allowed to execute in order to mutate that connection object.
        }
        // Also reached for every replace login that passed the first check, so replaces never
        // attach anything here. Example: new login, ECA without a connection and no stored row for
        // the org returns false, and login attaches the newly saved row itself.
        return false;
    }

    /**
     * Holds the four token-response values for one login; the id URL is the identity endpoint that
     * getUserInfo calls.
     */
    private class OAuthCredentialsParams{
        private final String instanceUrl;
        private final String accessToken;
        private final String refreshToken;
        private final String idUrl;

        public OAuthCredentialsParams(String instanceUrl, String accessToken, String refreshToken, String idUrl){
            this.instanceUrl = instanceUrl;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.idUrl = idUrl;
        }

        public String getInstanceUrl() {
            return instanceUrl;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getIdUrl() {
            return idUrl;
        }
    }

    /**
     * Holds the identity response values; the org id drives the mismatch check, the existing-row
     * lookup and the saved row.
     */
    private class UserInfoParams{
        private final String orgId;
        private final String userName;

        public UserInfoParams(String orgId, String userName){
            this.orgId = orgId;
            this.userName = userName;
        }

        public String getOrgId() {
            return orgId;
        }

        public String getUserName() {
            return userName;
        }
    }

    // DTO Class for manage package info data
    private class PackageInfoParams {

        private final String version;
        private final String jiraUser;
        private final String orgName;
        private final boolean isMultiJira;

        /**
         * Leaves orgName null and isMultiJira false.
         */
        public PackageInfoParams(String version, String jiraUser) {
            this.version = version;
            this.jiraUser = jiraUser;
            this.orgName = null;
            this.isMultiJira = false;
        }

        /**
         * Sets isMultiJira false; getPackageInfo uses the four-argument form instead.
         */
        public PackageInfoParams(String version, String jiraUser, String orgName) {
            this.version = version;
            this.jiraUser = jiraUser;
            this.orgName = orgName;
            this.isMultiJira = false;
        }

        /**
         * The form getPackageInfo builds, filled from the package response fields of the same
         * names.
         */
        public PackageInfoParams(String version, String jiraUser, String orgName, boolean isMultiJira) {
            this.version = version;
            this.jiraUser = jiraUser;
            this.orgName = orgName;
            this.isMultiJira = isMultiJira;
        }

        public String getVersion() {
            return version;
        }

        public String getJiraUser() {
            return jiraUser;
        }

        public String getOrgName() {
            return orgName;
        }

        public boolean isMultiJira() {
            return isMultiJira;
        }
    }
}
