/*
 * Serves admin-only JSON endpoints that edit and disconnect Salesforce connections, each tied to
 * an External Client App (ECA) id in the path, plus helpers for org-alias lookup and PKCE setup.
 * Every update and logout body carries a source of "not_connected" or "connected". The first
 * limits the work to the ECA record, and the second also covers the org connection named by its
 * org id. Update and logout requests go through an admin check, an ECA id check and
 * source-specific validation, then the services that patch or remove stored data. Failures are
 * logged and mapped to RESTException statuses, and successful writes answer 204 with no-cache
 * headers.
 */
package com.quatatia.salesforce.jira.rest.internal;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.beans.SalesforceConnectionLogoutRequestBean;
import com.quatatia.salesforce.jira.rest.beans.ZSalesforceConnectionBean;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.SalesforceAuthenticationService;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.DuplicateOrgAliasException;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.service.results.SalesforceCredentials;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgAliasInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;
import com.quatatia.salesforce.validators.UrlInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/salesforce_configuration")
@Produces({ APPLICATION_JSON })
@Consumes({ APPLICATION_JSON })
public class ZSalesforceConfigureResource {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	// These are the only two source values accepted; both the update validator and the logout
	// validator reject any other value, including null, with 400.
	private static final String SOURCE_NOT_CONNECTED = "not_connected";
	private static final String SOURCE_CONNECTED = "connected";

	private final CurrentUserContextService currentUserContextService;
	private final ZCSalesforceConnectionService zcSalesforceConnectionService;
	private final ZCSalesforceECAService zcSalesforceECAService;
	private final SalesforceResourceService salesforceResourceService;
	private final SalesforceCredentialsService salesforceCredentialsService;
	private final ZCSalesforceSettingsService zcSalesforceSettingsService;
	private final SalesforceAuthenticationService salesforceAuthenticationService;
	private final SalesforceConceptService salesforceConceptService;
	// Each validator checks one string field and returns false to reject it; the callers below
	// turn a false result into a 400.
	private final InputValidator orgIdInputValidator = new OrgIdInputValidator();
	private final InputValidator orgAliasInputValidator = new OrgAliasInputValidator();
	private final InputValidator urlInputValidator = new UrlInputValidator();
	private final ZSfContextService zSfContextService;

	@Inject
	public ZSalesforceConfigureResource(CurrentUserContextService currentUserContextService,
			ZCSalesforceConnectionService zcSalesforceConnectionService,
			ZCSalesforceECAService zcSalesforceECAService,
			SalesforceResourceService salesforceResourceService,
			SalesforceCredentialsService salesforceCredentialsService,
			ZCSalesforceSettingsService zcSalesforceSettingsService,
			SalesforceAuthenticationService salesforceAuthenticationService,
			SalesforceConceptService salesforceConceptService,
			ZSfContextService zSfContextService) {
		super();
		this.currentUserContextService = currentUserContextService;
		this.zcSalesforceConnectionService = zcSalesforceConnectionService;
		this.zcSalesforceECAService = zcSalesforceECAService;
		this.salesforceResourceService = salesforceResourceService;
		this.salesforceCredentialsService = salesforceCredentialsService;
		this.zcSalesforceSettingsService = zcSalesforceSettingsService;
		this.salesforceAuthenticationService = salesforceAuthenticationService;
		this.salesforceConceptService = salesforceConceptService;
		this.zSfContextService = zSfContextService;
	}

	@POST
	@AdminOnly
	@Path("/{ecaId}/update")
	public Response updateSalesforceConnection(@PathParam("ecaId") final int ecaId,
			ZSalesforceConnectionBean zSalesforceConnectionBean) {
		logger.info("Entering to updateSalesforceConnection(ecaId=" + ecaId
				+ ", zSalesforceConnectionBean=" + zSalesforceConnectionBean + ")");
		if (!currentUserContextService.isAdmin()) {
			throw new RESTException(Status.FORBIDDEN, "You are not allowed to use this resource.");
		}
		// Path ids of zero or below are rejected before the body is looked at, so /0/update gives
		// 400 whatever the body holds.
		if (ecaId <= 0) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Salesforce External Client App (ECA) Id.");
		}
		// Validation sees the alias as sent, while the services get it upper-cased and trimmed;
		// for example " acme " becomes " ACME " and then "ACME".
		validateUpdateRequestBody(zSalesforceConnectionBean);
		String upperOrgAlias = StringUtils.upperCase(zSalesforceConnectionBean.getOrgAlias()).trim();
		boolean changed;
		try {
			// A duplicate alias keeps its own message in the 400 response. Every other failure
			// collapses into one generic 400 message, and its detail reaches only the log.
			changed = patchSalesforceConnection(ecaId, zSalesforceConnectionBean, upperOrgAlias);
		} catch (DuplicateOrgAliasException duplicateOrgAliasException) {
			logger.error("Failed to update Salesforce connection.", duplicateOrgAliasException);
			throw new RESTException(Status.BAD_REQUEST, duplicateOrgAliasException.getMessage());
		} catch (Exception exception) {
			logger.error("Failed to update Salesforce connection.", exception);
			throw new RESTException(Status.BAD_REQUEST, "Failed to update Salesforce connection.");
		}
		// The boolean from the patch service decides the outcome: false ends as 400 "No changes to
		// save." instead of 204.
		if (!changed) {
			throw new RESTException(Status.BAD_REQUEST, "No changes to save.");
		}
		return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
	}

	// The patch is chosen by source. "not_connected" sends only the alias and the consumer key and
	// secret to the ECA patch. Any other source, which after validation can only be "connected",
	// also sends org id, custom domain and default org.
	private boolean patchSalesforceConnection(
			int ecaId,
			ZSalesforceConnectionBean zSalesforceConnectionBean,
			String upperOrgAlias) throws Exception {
		if (SOURCE_NOT_CONNECTED.equals(zSalesforceConnectionBean.getSource())) {
			return salesforceAuthenticationService.patchECAConnectionFields(
				ecaId,
				upperOrgAlias,
				zSalesforceConnectionBean.getConsumerKey(),
				zSalesforceConnectionBean.getConsumerSecret());
		}
		return salesforceAuthenticationService.patchConnectionFields(
			ecaId,
			zSalesforceConnectionBean.getOrgId(),
			upperOrgAlias,
			zSalesforceConnectionBean.getCustomDomain(),
			zSalesforceConnectionBean.getDefaultOrg(),
			zSalesforceConnectionBean.getConsumerKey(),
			zSalesforceConnectionBean.getConsumerSecret());
	}

	// Dispatches validation on the source value; a null or unknown source throws 400, so the patch
	// step only ever sees the two accepted values.
	private void validateUpdateRequestBody(ZSalesforceConnectionBean zSalesforceConnectionBean) {
		String sourceMode = zSalesforceConnectionBean.getSource();
		if (SOURCE_NOT_CONNECTED.equals(sourceMode)) {
			validateECAConnectionUpdate(zSalesforceConnectionBean);
			return;
		}
		if (SOURCE_CONNECTED.equals(sourceMode)) {
			validateFullConnectionUpdate(zSalesforceConnectionBean);
			return;
		}
		throw new RESTException(Status.BAD_REQUEST, "Invalid source mode.");
	}

	// For an ECA-only update the org-level fields must be null, not just empty; an empty string
	// for org id or custom domain is still rejected.
	private void validateECAConnectionUpdate(ZSalesforceConnectionBean zSalesforceConnectionBean) {
		validateCommonUpdateFields(zSalesforceConnectionBean);
		if (zSalesforceConnectionBean.getOrgId() != null) {
			throw new RESTException(Status.BAD_REQUEST, "Org Id is not allowed for Salesforce External Client App (ECA) update.");
		}
		if (zSalesforceConnectionBean.getCustomDomain() != null) {
			throw new RESTException(Status.BAD_REQUEST, "Custom Domain is not allowed for Salesforce External Client App (ECA) update.");
		}
		if (zSalesforceConnectionBean.getDefaultOrg() != null) {
			throw new RESTException(Status.BAD_REQUEST, "Default Org is not allowed for Salesforce External Client App (ECA) update.");
		}
	}

	// Org id is always validated, but custom domain is optional: a blank value skips the URL
	// check, and only a non-blank value must pass it.
	private void validateFullConnectionUpdate(ZSalesforceConnectionBean zSalesforceConnectionBean) {
		validateCommonUpdateFields(zSalesforceConnectionBean);
		if (!orgIdInputValidator.validate(zSalesforceConnectionBean.getOrgId())) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Org Id.");
		}
		if (StringUtils.isNotBlank(zSalesforceConnectionBean.getCustomDomain())
				&& !urlInputValidator.validate(zSalesforceConnectionBean.getCustomDomain())) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Custom Domain.");
		}
	}

	// Both update modes require an alias that passes the alias validator.
	private void validateCommonUpdateFields(ZSalesforceConnectionBean zSalesforceConnectionBean) {
		if (!orgAliasInputValidator.validate(zSalesforceConnectionBean.getOrgAlias())) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Org Alias.");
		}
	}

	// Both source modes remove the ECA credentials. "connected", the only other value that passes
	// validation, then also removes the org connection and revokes its refresh token. The ECA
	// removal runs first, so if the connection step then fails, the ECA credentials are already
	// removed.
	@POST
	@AdminOnly
	@Path("/{ecaId}/logout")
	public Response logoutSalesforceConnection(
			@PathParam("ecaId") final int ecaId,
			SalesforceConnectionLogoutRequestBean logoutRequest) throws Exception {
		logger.info("Entering to logoutSalesforceConnection(logoutRequest=" + logoutRequest + ")");
		if (!currentUserContextService.isAdmin()) {
			throw new RESTException(Status.FORBIDDEN, "You are not allowed to use this resource.");
		}
		if (ecaId <= 0) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Salesforce External Client App (ECA) Id.");
		}
		validateLogoutRequest(logoutRequest);
		if (SOURCE_NOT_CONNECTED.equals(logoutRequest.getSource())) {
			logoutExternalClientApp(ecaId);
		} else {
			logoutExternalClientApp(ecaId);
			logoutConnection(logoutRequest);
		}
		return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
	}

	// Any failure while removing the ECA credentials becomes a 500 with a fixed message; the cause
	// is written only to the log.
	private void logoutExternalClientApp(Integer ecaId) {
		try {
			salesforceCredentialsService.removeEcaCredentials(ecaId);
		} catch (Exception e) {
			logger.error("Could not remove Salesforce External Client App (ECA) from database.", e);
			throw new RESTException(Status.INTERNAL_SERVER_ERROR,
					"Could not remove Salesforce External Client App (ECA) from database.");
		}
	}

	// The context and its credentials are read before the deletes below, so the refresh token and
	// the sandbox flag are still in hand when revocation runs after the connection data is
	// removed.
	private void logoutConnection(SalesforceConnectionLogoutRequestBean zSalesforceConnectionLogoutBean) throws Exception {
		ZSfContext zSfContext = zSfContextService
				.getSfContextByOrgId(zSalesforceConnectionLogoutBean.getOrgId());
		SalesforceCredentials salesforceCredentialsBean = salesforceCredentialsService
				.getCredentials(zSfContext);
		// The sandbox flag picks the revoke endpoint: the login host by default, and the test host
		// for sandbox credentials.
		String revokeTokenUrl = "https://login.salesforce.com/services/oauth2/revoke";
		if (salesforceCredentialsBean.isSandbox()) {
			revokeTokenUrl = "https://test.salesforce.com/services/oauth2/revoke";
		}
		// Remove connection from database
		try {
			// Concepts and settings for the context are deleted before the connection row, which
			// is removed by the context's id. A failure in any of these three steps becomes a 500
			// with a fixed message and no log entry.
			salesforceConceptService.deleteAll(zSfContext);
			zcSalesforceSettingsService.delete(zSfContext);
			zcSalesforceConnectionService.delete(zSfContext.getId());
		} catch (Exception e) {
			throw new RESTException(Status.INTERNAL_SERVER_ERROR, "Could not remove Salesforce connection from database.");
		}
		// Revoke tokens from Salesforce
		try {
			// Revocation runs after the local removal, so a Salesforce error here answers 400 even
			// though the local connection is already gone. Both catch branches give the same
			// response and differ only in the exception type that is logged.
			salesforceResourceService.revokeOAuthCredentials(revokeTokenUrl, salesforceCredentialsBean.getRefreshToken());
		} catch (SfResponseErrorException sfResponseErrorException) {
			logger.warn("Could not revoke refresh token in Salesforce.", sfResponseErrorException);
			throw new RESTException(Status.BAD_REQUEST, "Could not revoke refresh token in Salesforce.");
		} catch (Exception salesforceRequestException) {
			logger.warn("Could not revoke refresh token in Salesforce.", salesforceRequestException);
			throw new RESTException(Status.BAD_REQUEST, "Could not revoke refresh token in Salesforce.");
		}
	}

	// Unlike update validation, "not_connected" needs no body fields here, while "connected" needs
	// an org id.
	private void validateLogoutRequest(SalesforceConnectionLogoutRequestBean zSalesforceConnectionLogoutBean) {
		String sourceMode = zSalesforceConnectionLogoutBean.getSource();
		if (SOURCE_NOT_CONNECTED.equals(sourceMode)) {
			return;
		}
		if (SOURCE_CONNECTED.equals(sourceMode)) {
			validateConnectionLogoutRequest(zSalesforceConnectionLogoutBean);
			return;
		}
		throw new RESTException(Status.BAD_REQUEST, "Invalid source mode.");
	}

	private void validateConnectionLogoutRequest(SalesforceConnectionLogoutRequestBean zSalesforceConnectionLogoutBean) {
		// isBlank treats null, empty and whitespace-only ids alike, so an id of "  " is rejected.
		if (StringUtils.isBlank(zSalesforceConnectionLogoutBean.getOrgId())) {
			throw new RESTException(Status.BAD_REQUEST, "Org Id is required.");
		}
	}

	// Returns a bare JSON boolean that is true when the ECA service reports the alias as existing;
	// any failure in the lookup becomes a 500.
	@GET
	@AdminOnly
	@Path("/validate_org_alias")
	public Response validateOrgAlias(@QueryParam("orgAlias") String orgAlias) {
		try {
			boolean existsECAOrgAlias = zcSalesforceECAService.existsOrgAlias(orgAlias);
			return Response.status(Status.OK).entity(existsECAOrgAlias).build();
		} catch (Exception e) {
			logger.error("Failed to validate the Org Alias.", e);
			throw new RESTException(Status.INTERNAL_SERVER_ERROR, "Failed to validate the Org Alias.");
		}
	}

	@POST
	@AdminOnly
	@Path("/generate_code_challenge")
	public Response getCodeChallenge() {
		if (!currentUserContextService.isAdmin()) {
			throw new RESTException(Status.FORBIDDEN, "You are not allowed to use this resource.");
		}
		try {
			// The service both generates and stores the PKCE data, and only the code challenge
			// string goes back as the 200 body.
			String codeChallenge = salesforceAuthenticationService.generateAndStorePKCE();
			return Response.status(Status.OK).entity(codeChallenge).build();
		} catch (Exception e) {
			// The exception message is added only to the logged text; the client receives the
			// fixed message.
			String message = "Unable to retrieve the code challenge." + e.getMessage();
			this.logger.error(message, e);
			throw new RESTException(Status.INTERNAL_SERVER_ERROR, "Unable to retrieve the code challenge.");
		}
	}

}
