/*
 * Exposes an admin-only JSON POST endpoint that checks a submitted general configuration and then
 * stores it. A request first passes the admin check and then the service's validate call. Save is
 * called only when the returned invalids map is empty, so a submission with errors is never
 * persisted. Validation failures answer 400 with the whole result object as the body. Save
 * failures are logged and turned into a 500 carrying the exception message, and success answers
 * 204 with no-cache headers.
 */
package com.quatatia.salesforce.jira.rest.internal;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.jira.rest.beans.ZEditConfigurationBean;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.ZGeneralConfigurationService;
import com.quatatia.salesforce.jira.service.results.ZGeneralConfigurationResult;
import com.quatatia.salesforce.rest.util.ZCacheControl;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Map;

import org.apache.log4j.Logger;

@Path("internal/edit_general_configuration")
@Produces({ APPLICATION_JSON })
@Consumes({ APPLICATION_JSON })
public class ZGeneralConfigurationResource {

	private final Logger logger = Logger.getLogger(getClass());

	private final CurrentUserContextService currentUserContextService;
	private final ZGeneralConfigurationService generalConfigurationService;

	@Inject
	public ZGeneralConfigurationResource(CurrentUserContextService currentUserContextService,
			ZGeneralConfigurationService generalConfigurationService) {
		super();
		this.currentUserContextService = currentUserContextService;
		this.generalConfigurationService = generalConfigurationService;
	}

	@POST
	@AdminOnly
	@Path("/save")
	public Response saveForm(ZEditConfigurationBean zEditConfigurationBean) {
		// The admin check runs in code as well as through the AdminOnly annotation; a non-admin
		// gets 403 before any validation runs.
		if (!currentUserContextService.isAdmin()) {
			throw new RESTException(Status.FORBIDDEN, "You are not allowed to use this resource.");
		}
		ZGeneralConfigurationResult results = generalConfigurationService.validate(zEditConfigurationBean);
		Map<String, String> invalids = results.getInvalids();
		// A single entry in the invalids map, such as one bad field, ends the request here with
		// 400 and the full result, so the caller gets every field message and save is never
		// reached.
		if (!invalids.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(results).build();
		}
		try {
			generalConfigurationService.save(zEditConfigurationBean);
		} catch (Exception e) {
			logger.error("A problem occurred while trying to save the configuration", e);
			throw new RESTException(Status.INTERNAL_SERVER_ERROR,
					"A problem occurred while trying to save the configuration. " + e.getMessage());
		}
		return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
	}
}
