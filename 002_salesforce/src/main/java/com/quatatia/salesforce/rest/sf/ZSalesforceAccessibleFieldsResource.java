/*
 * Serves a POST endpoint that takes a JSON body with a "concepts" array of object names and
 * returns the accessible-field data that ZSalesforceFieldsService builds for them. The Salesforce
 * context is resolved from the request before the body is read, then validateAndParseBody turns
 * the array into a set of names for the service. Any IllegalArgumentException raised along that
 * path becomes a 400 response, and any other exception becomes a 500; both carry the exception
 * message or a fixed fallback text.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.ZSalesforceFieldsService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.beans.AccessibleFieldsResponse;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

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
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("salesforce/accessiblefields")
public class ZSalesforceAccessibleFieldsResource extends ZObject {

    private final ZSalesforceFieldsService salesforceAccessibleFieldsService;
    private final ZSfContextService zSfContextService;

    @Inject
    public ZSalesforceAccessibleFieldsResource(ZSalesforceFieldsService salesforceAccessibleFieldsService,
                                               ZSfContextService zSfContextService) {
        this.salesforceAccessibleFieldsService = salesforceAccessibleFieldsService;
        this.zSfContextService = zSfContextService;
    }

    @POST
    @LicensedOnly
    public Response getSalesforceAccessibleFields(@Context HttpServletRequest request) {
        try {
            // Interpret body of the request
            ZSfContext zSfContext = zSfContextService.getSfContextBySfRequest(request);
            // The request stream is read here, once, so the body can be parsed only after the
            // context lookup has used the request.
            Set<String> concepts = validateAndParseBody(request);

            // Get Salesforce Accessible Fields
            AccessibleFieldsResponse accessibleFieldsResponse = salesforceAccessibleFieldsService.getAccessibleFields(zSfContext, concepts);

            return Response.ok(accessibleFieldsResponse).build();
        } catch (IllegalArgumentException e) {
            // Covers the validation messages from validateAndParseBody, and any
            // IllegalArgumentException thrown by the two services, all reported as client errors.
            throw new RESTException(Response.Status.BAD_REQUEST, getErrorMessage(e));
        }  catch (Exception e) {
            // Every other failure, including one reading or parsing the body, is mapped to 500
            // here.
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, getErrorMessage(e));
        }
    }

    private String getErrorMessage(Throwable e) {
        // RESTException gets a readable text even when the cause carries no message, as many
        // runtime exceptions do.
        return e.getMessage() == null ? "internal server error" : e.getMessage();
    }

    /**
     * Rejects a missing "concepts" key, an empty array or names the validator refuses, in that
     * order, and returns the names as a set; for example ["Account","Case","Account"] yields
     * {Account, Case}, since duplicates collapse and HashSet keeps no order.
     */
    private Set<String> validateAndParseBody(HttpServletRequest body) throws Exception {
        JSONObject jsonBody = new JSONObject(IOUtils.toString(body.getInputStream(), StandardCharsets.UTF_8));
        if (!jsonBody.has("concepts")) {
            throw new IllegalArgumentException("There is no 'concepts' field");
        }
        JSONArray jsonConcepts = jsonBody.getJSONArray("concepts");
        if (jsonConcepts.length() == 0) {
            throw new IllegalArgumentException("No concepts found in the request");
        } else {
            // A new validator is built per call, and it checks the whole JSONArray at once before
            // any element is copied.
            InputValidator objectNameValidator = new ObjectNameInputValidator();

            if (! objectNameValidator.validate(jsonConcepts))
                throw new IllegalArgumentException("Input contains invalid concept names.");
        }
        Set<String> concepts = new HashSet<>();
        // Each element is read with getString, so the set holds exactly the entries the validator
        // accepted.
        for (int i = 0; i < jsonConcepts.length(); i++) {
            concepts.add(jsonConcepts.getString(i));
        }
        return concepts;
    }
}
