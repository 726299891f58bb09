/*
 * Drives the Salesforce authentication admin page. A GET lists the stored connections, and when
 * the request carries a code it first validates the login parameters and completes a Salesforce
 * login. A POST registers an External Client App connection from form fields and then redirects,
 * falling back to executeGet so that validation or creation errors appear on the page. code,
 * errorDescription, sandbox, orgAlias, orgId and customDomain are set from request parameters
 * through their setters before doExecute reads them. The remaining getters hand fixed URLs,
 * patterns and the loaded results to the page.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.JiraPluginManager;
import com.quatatia.salesforce.jira.service.SalesforceAuthenticationService;
import com.quatatia.salesforce.jira.service.results.SfConnectionResult;
import com.quatatia.salesforce.jira.service.results.SfECAConnectionResult;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.ZSalesforceConstants;
import com.quatatia.salesforce.service.CryptoManager;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgAliasInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;
import com.quatatia.salesforce.validators.UrlInputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ConfigureSalesforceAction extends JiraWebActionSupport {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZAppProperties zAppProperties;
    private final CryptoManager cryptoManager;
    private final JiraPluginManager jiraPluginManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final SalesforceAuthenticationService salesforceAuthenticationService;
    private final ZSfContextService contextService;
    // Filled by executeGet; stays null if the request ends early with ERROR or the lookup throws.
    private List<SfECAConnectionResult> sfECAConnectionResults;
    private List<SfConnectionResult> sfConnectionsWithoutECA;
    private String globalEcaCallbackUrl;
    private List<String> errorMessages;
    private List<String> warningMessages;
    private String migrationErrorMessage;


    // When non-blank, executeGet treats the request as a login return and passes this value to
    // login.
    private String code;
    private String errorDescription;
    // A Boolean that may be null; it is passed to login unchanged.
    private Boolean sandbox;
    private String orgAlias;
    private String orgId;
    private String customDomain;

    private final InputValidator orgIdInputValidator = new OrgIdInputValidator();
    private final InputValidator orgAliasInputValidator = new OrgAliasInputValidator();
    private final InputValidator urlInputValidator = new UrlInputValidator();

    // Matched exactly against errorDescription to swap the generic failure text for a PKCE hint.
    private final String ERROR_BY_PKCE = "missing required code challenge";

    public ConfigureSalesforceAction(final ZAppProperties zAppProperties, final CryptoManager cryptoManager, final JiraPluginManager jiraPluginManager, final JiraBaseUrls jiraBaseUrls,
        final SalesforceAuthenticationService salesforceAuthenticationService, final ZSfContextService contextService
    ) {

        this.zAppProperties = zAppProperties;
        this.cryptoManager = cryptoManager;
        this.jiraPluginManager = jiraPluginManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.salesforceAuthenticationService = salesforceAuthenticationService;
        this.contextService = contextService;
    }

    @Override
    protected String doExecute() {
        // Fresh lists on each request; executeGet appends without resetting, so messages added by
        // executePost are still shown when it falls back to executeGet.
        this.errorMessages = new ArrayList<>();
        this.warningMessages = new ArrayList<>();

        // The method name is compared ignoring case; any method other than POST takes the GET
        // path.
        if ("POST".equalsIgnoreCase(getHttpRequest().getMethod())) {
            return executePost();
        }

        return executeGet();
    }

    private String executeGet() {

        if (StringUtils.isNotBlank(this.errorDescription)) {
            // For errorDescription "X" the message reads "Failed to login to Salesforce. X. ";
            // only an exact match of ERROR_BY_PKCE replaces it.
            String errorMessage = "Failed to login to Salesforce. " + this.errorDescription + ". ";
            if (this.errorDescription.equals(ERROR_BY_PKCE)) {
                errorMessage = "Failed to login to Salesforce. It seems PKCE extension is enabled in Salesforce Connected App.";
            }
            this.errorMessages.add(errorMessage);
        }

        // Returns before any login or listing, so both connection lists stay null for the page.
        if (!this.jiraPluginManager.isBuiltForJiraDataCenter() && this.jiraPluginManager.isInstalledOnJiraDataCenter()) {
            this.errorMessages.add("This version of the quataTiaConnect Jira Add-on is not compatible with Jira Datacenter. Please contact sales@vendor.example for information on Jira Datacenter support.");
            return ERROR;
        }

        String contextPath = this.request.getContextPath();
        // Without a crypto key no login is attempted; the warning links back to this same page for
        // re-authentication.
        if (!cryptoManager.existsCryptoKey()) {
            this.warningMessages.add("It seems the encryption key upgrade migration task failed. Please re-authenticate the affected Salesforce connection from <a href='"+contextPath+"/secure/ZConfigureSalesforce.jspa'>Salesforce Authentication</a>.");
            return ERROR;
        }

        if (StringUtils.isNotBlank(this.code)) {

            // A blank org id, or "default" in any letter case, skips the format check.
            if (StringUtils.isNotBlank(this.orgId) && !this.orgId.equalsIgnoreCase("default")
                && !this.orgIdInputValidator.validate(this.orgId)) {

                this.errorMessages.add("Invalid Salesforce Org Id.");
            }

            if (StringUtils.isNotBlank(this.orgAlias) && !this.orgAliasInputValidator.validate(this.orgAlias)) {
                this.errorMessages.add("Invalid Salesforce Org Alias.");
            }

            if (StringUtils.isNotBlank(this.customDomain) && !this.urlInputValidator.validate(this.customDomain)) {
                this.errorMessages.add("Invalid Salesforce Custom Domain.");
            }

            SfConnectionResult sfConnectionResult = null;

            try {

                // Login is attempted only if all three checks passed; otherwise the page just
                // shows the messages.
                if (this.errorMessages.isEmpty()) {
                    sfConnectionResult = this.salesforceAuthenticationService.login(this.sandbox, this.code, this.orgAlias, this.orgId, this.customDomain);
                }
            }
            catch (Exception exception) {
                this.logger.error("Failed to login to Salesforce.", exception);
                this.errorMessages.add("Failed to login to Salesforce. " + exception.getMessage());
            }
            finally {
                // Runs whether login succeeded, threw, or was skipped because of validation
                // errors.
                this.salesforceAuthenticationService.deletePKCEAttributes();
            }

            // Null when validation failed or login threw, so settings sync happens only after a
            // successful login.
            if (sfConnectionResult != null) {

                ZSfContext zsfContext = null;

                try {
                    // A failed lookup only adds a warning, so the page still renders with SUCCESS.
                    zsfContext = this.contextService.getSfContextByOrgId(sfConnectionResult.getOrgId());
                }
                catch (Exception exception) {
                    this.logger.error("Can't synchronize Salesforce settings and concepts.", exception);

                    this.warningMessages.add("Can't synchronize Salesforce settings and concepts. " + exception.getMessage());
                }

                if (zsfContext != null) {

                    try {
                        // A sync failure is recorded as a warning; the login result itself is not
                        // undone here.
                        this.salesforceAuthenticationService.synchronizePackageSettings(zsfContext);
                    }
                    catch (Exception exception) {
                        this.logger.warn("Can't synchronize Salesforce settings and concepts", exception);
                        this.warningMessages.add("Can't synchronize Salesforce settings and concepts.");
                    }
                }
            }
        }

        try {
            // Loaded after any login in this request, so a connection just made is included in the
            // list.
            this.sfECAConnectionResults = this.salesforceAuthenticationService.getECAConnections();
        }
        catch (Exception exception) {
            this.logger.error("Failed to retrieve Salesforce connections from database", exception);
            this.errorMessages.add("Failed to retrieve Salesforce connections from database.");
        }

        try {
            // The mismatch check runs only when every version is valid, so at most one of the two
            // version errors is added.
            boolean allPackagesAreValid = this.salesforceAuthenticationService.areValidPackageMinorVersions(this.sfECAConnectionResults);

            if (allPackagesAreValid) {

                boolean arePackageMinorVersionsDifferent = this.salesforceAuthenticationService.arePackageMinorVersionsDifferent(this.sfECAConnectionResults);
                if (arePackageMinorVersionsDifferent) {
                    this.errorMessages.add("Package version mismatch across Salesforce orgs. Multiple Salesforce orgs connected to the same Jira instance must have the same quataTiaConnect Salesforce package.");
                }

            }
            else {
                this.errorMessages.add("All Salesforce orgs connected to this Jira instance must have the same version (" + ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION + " or higher) of quataTiaConnect package.");
            }
        }
        catch (Exception exception) {
            this.logger.debug("Failed to process packages versions", exception);
            // The exception's own message becomes the shown error.
            this.errorMessages.add(exception.getMessage());
        }

        this.globalEcaCallbackUrl = getRedirectUrl();
        // Only the connections without an External Client App that have a non-blank alias reach
        // the page.
        this.sfConnectionsWithoutECA = removeConnectionsWithoutOrgAlias(this.salesforceAuthenticationService.getConnectionsWithoutECA());

        return SUCCESS;
    }

    private List<SfConnectionResult> removeConnectionsWithoutOrgAlias(List<SfConnectionResult> connections) {
        // Null, empty and whitespace-only aliases are all dropped, because isNotBlank rejects each
        // of them.
        return connections.stream()
            .filter(connection -> StringUtils.isNotBlank(connection.getOrgAlias()))
            .collect(Collectors.toList());
    }

    private String executePost() {
        // Reads raw request parameters rather than the bound fields; all three checks run, so
        // every problem is listed together.
        String orgAlias = getHttpRequest().getParameter("zRawOrgAliasInput");
        String consumerKey = getHttpRequest().getParameter("zOauthClientKeyNew");
        String consumerSecret = getHttpRequest().getParameter("zOauthClientSecretNew");

        if (StringUtils.isBlank(orgAlias) || !this.orgAliasInputValidator.validate(orgAlias)) {
            this.errorMessages.add("Invalid Salesforce Org Alias.");
        }

        if (StringUtils.isBlank(consumerKey)) {
            this.errorMessages.add("Invalid consumer Key.");
        }

        if (StringUtils.isBlank(consumerSecret)) {
            this.errorMessages.add("Invalid consumer Secret.");
        }

        // Any error re-renders the page through executeGet, and no connection is created.
        if (!this.errorMessages.isEmpty()) {
            return executeGet();
        }

        try {
            // Stored upper-cased, as the login and the alias edit read it.
            this.salesforceAuthenticationService.createECAConnection(orgAlias.toUpperCase(), consumerKey, consumerSecret);
        }
        catch (Exception e) {
            this.logger.error("Failed to create Salesforce External Client App connection.", e);
            this.errorMessages.add("Failed to create Salesforce External Client App connection.");
            // Creation failure re-renders the page with the error instead of redirecting.
            return executeGet();
        }

        // Redirecting after a successful POST means that a browser reload repeats the GET, not the
        // creation.
        return getRedirect("/secure/ZConfigureSalesforce.jspa");
    }

    public String getCodeChallengeMethod() {
        // The PKCE code challenge method that uses SHA-256.
        return "S256";
    }

    public String getOrgAliasRegex() {
        // Given to the page as text; it allows 3 to 10 word characters, hyphens or underscores, so
        // "PROD_EU" matches and "AB" does not.
        return "[\\w-_]{3,10}";
    }

    public String getUrlRegex() {
        // A pattern for the page; on the server the custom domain is checked with
        // UrlInputValidator instead.
        return "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:]])?$";
    }

    public String getLoginUrl() {
        return "https://login.salesforce.com";
    }

    public String getTestUrl() {
        return "https://test.salesforce.com";
    }

    public String getClientId() {
        return this.zAppProperties.getSalesforceClientId();
    }

    public String getRedirectUrl() {
        // Also stored in globalEcaCallbackUrl by executeGet.
        return this.jiraBaseUrls.baseUrl() + "/plugins/servlet/oauth/_callback";
    }

    public String getSfAuthenticationUrl() {
        return this.jiraBaseUrls.baseUrl() + "/secure/ZConfigureSalesforce.jspa";
    }

    public String retrieveReAuthenticationUrl(final SfConnectionResult sfConnectionResult) {

        // Priority: the custom domain if set, then the sandbox login host, then the production
        // login host; a sandbox connection with a custom domain returns the custom domain.
        if (StringUtils.isNotBlank(sfConnectionResult.getCustomDomain())) {
            return sfConnectionResult.getCustomDomain();
        }

        if (sfConnectionResult.isSandbox()) {
            return "https://test.salesforce.com";
        }

        return "https://login.salesforce.com";
    }

    public String getDefaultOrgId() {
        // The same value that executeGet accepts, in any letter case, in place of a real org id.
        return "default";
    }

    public String getDefaultOrgAlias() {
        return "DEFAULT";
    }

    public List<SfECAConnectionResult> getSfECAConnectionResults() {
        return this.sfECAConnectionResults;
    }

    public SfECAConnectionResult getSfECAConnectionResult() {

        // Null when none are stored, or when executeGet never loaded them or the lookup failed.
        if (this.sfECAConnectionResults == null || this.sfECAConnectionResults.isEmpty()) {
            return null;
        }

        return this.sfECAConnectionResults.get(0);
    }

    public String getGlobalEcaCallbackUrl() {
        return this.globalEcaCallbackUrl;
    }

    public void setGlobalEcaCallbackUrl(final String globalEcaCallbackUrl) {
        this.globalEcaCallbackUrl = globalEcaCallbackUrl;
    }

    // Returns this action's own list, which is null until doExecute has run.
    @Override
    public List<String> getErrorMessages() {
        return this.errorMessages;
    }

    public List<String> getWarningMessages() {
        return this.warningMessages;
    }

    public List<SfConnectionResult> getSfConnectionsWithoutECA() {
        return sfConnectionsWithoutECA;
    }

    public void setSfConnectionsWithoutECA(List<SfConnectionResult> sfConnectionsWithoutECA) {
        this.sfConnectionsWithoutECA = sfConnectionsWithoutECA;
    }

    public String getMigrationErrorMessage() {
        return migrationErrorMessage;
    }

    public void setMigrationErrorMessage(String migrationErrorMessage) {
        this.migrationErrorMessage = migrationErrorMessage;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setOrgAlias(String orgAlias) {
        this.orgAlias = orgAlias;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCustomDomain(String customDomain) {
        this.customDomain = customDomain;
    }
}
