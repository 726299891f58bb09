/*
 * Provides one admin-only GET endpoint that lists the Salesforce objects integrated for an org.
 * The org id from the path is checked by the validator and then resolved to a context through the
 * context service. That context is passed to the metadata service, whose result is returned as the
 * 200 body with no-cache headers. An invalid org id answers 400. Any failure during context lookup
 * or object retrieval is logged and answered as 500 with a fixed message.
 */
package com.quatatia.salesforce.jira.rest.internal;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/zmetadata")
@Produces({ APPLICATION_JSON })
@Consumes({ APPLICATION_JSON })
public class ZSalesforceMetadataResource {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final SalesforceMetadataService metadataService;
	private final ZSfContextService contextService;
	private final InputValidator orgIdInputValidator;

	@Inject
	public ZSalesforceMetadataResource(SalesforceMetadataService metadataService,
			ZSfContextService contextService) {
		super();
		this.metadataService = metadataService;
		this.contextService = contextService;
		this.orgIdInputValidator = new OrgIdInputValidator();
	}

	@GET
	@AdminOnly
	@Path("/{orgId}/integrated_objects")
	public Response getIntegratedSfObjects(@PathParam("orgId") final String orgId) {
		// The org id is checked outside the try block because the catch-all below would otherwise
		// catch this RESTException and turn its 400 into a 500.
		if (!orgIdInputValidator.validate(orgId)) {
			throw new RESTException(Status.BAD_REQUEST, "Invalid Org Id.");
		}
		try {
			ZSfContext context = contextService.getSfContextByOrgId(orgId);
			return Response.ok(metadataService.getIntegratedSfObjects(context))
					.cacheControl(CacheControl.NO_CACHE).build();
		} catch (Exception exception) {
			String message = "Unable to retrieve integrated Salesforce objects.";
			logger.error(message, exception);
			throw new RESTException(Status.INTERNAL_SERVER_ERROR, message);
		}
	}

}
