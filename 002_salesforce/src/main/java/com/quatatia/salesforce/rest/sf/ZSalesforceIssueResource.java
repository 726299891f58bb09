/*
 * Exposes PUT endpoints under salesforce/issues for link/{entityId} and unlink/{entityId}, each
 * taking a JSON list of issue keys. Both handlers throw DeprecatedResourceRestException straight
 * away, so neither ever returns a Response.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;

import java.util.List;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("salesforce/issues")
public class ZSalesforceIssueResource {

    @PUT
    @LicensedOnly
    @Path("link/{entityId}")
    public Response createIssueSalesforce(@PathParam("entityId") String entityId, List<String> issueKeys) {
        // Neither the path id nor the key list is read.
        throw new DeprecatedResourceRestException();
    }

    @PUT
    @LicensedOnly
    @Path("unlink/{entityId}")
    public Response removeIssueSalesforce(@PathParam("entityId") String entityId, List<String> issueKeys) {
        throw new DeprecatedResourceRestException();
    }
}
