/*
 * Stores concept metadata for one Salesforce org, named by an org id header rather than the body.
 * The header is checked first, then the context is looked up by that org id, the JSON body is
 * parsed and ZSalesforceConceptService validates it; a failure at any of these steps becomes a 400
 * response. Only after that does the service upsert the concepts, adding any problems to an error
 * list, and a non-empty list turns into a 500 response. Success returns 200 with no-cache headers.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.service.ZSalesforceConceptService;
import com.quatatia.salesforce.rest.util.URIParamsUtil;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
@Path("salesforce/metadata")
public class ZSalesforceConceptResource extends ZObject {

    private final Logger logger = Logger.getLogger(getClass());

    private final ZSfContextService zSfContextService;
    private final ZSalesforceConceptService salesforceConceptService;
    private final InputValidator objectIdInputValidator;

    @Inject
    public ZSalesforceConceptResource(
            ZSfContextService zSfContextService,
            ZSalesforceConceptService salesforceConceptService
    ) {
        this.zSfContextService = zSfContextService;
        this.salesforceConceptService = salesforceConceptService;
        // The validator is built once here rather than injected, and the same instance serves
        // every request.
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @POST
    @LicensedOnly
    public Response saveSalesforceMetadata(@Context HttpServletRequest request) {
        // The org id is validated before any service call, so a malformed header never reaches the
        // context lookup.
        String orgId = URIParamsUtil.getSFOrgIDHeader(request);
        if ( ! this.objectIdInputValidator.validate(orgId))
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't save metadata. Invalid Ord Id.");

        // Declared outside the try so the upsert step after it can use the values the validation
        // phase produced.
        ZSfContext zSfContext = null;
        JSONObject body = null;
        try {
            // Validations
            zSfContext = this.zSfContextService.getSfContextByOrgId(orgId);
            body = new JSONObject(
                    IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8)
            );
            // The check avoids building a string from the whole request body when debug logging is
            // off.
            if (logger.isDebugEnabled()) {
                logger.debug("Storing salesforce concepts metadata, request body:" + body);
            }
            this.salesforceConceptService.validateMetadataJSON(body);
        } catch (Exception exception) {
            // A single catch covers the context lookup, body reading, JSON parsing and metadata
            // validation, so each is reported as 400 with its message appended.
            logger.error("Can't save metadata.", exception);
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't save metadata. " + exception.getMessage());
        }

        // Upsert concepts, collecting any errors
        Collection<String> errors = new ArrayList<>();
        // The service reports problems by adding messages to errors; an exception it throws is not
        // caught in this method.
        this.salesforceConceptService.upsertConcept(zSfContext, body, errors);
        // String.valueOf on the list gives its bracketed form, for example "[first error, second
        // error]", as the 500 message.
        if (errors.size() > 0)
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, String.valueOf(errors));

        return Response.ok().cacheControl(ZCacheControl.NO_CACHE).build();
    }
}
