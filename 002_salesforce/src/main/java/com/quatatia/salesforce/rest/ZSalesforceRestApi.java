/*
 * Exposes GET /info, marked @LicensedOnly, which always returns a fixed text message with status
 * 200 and reads no request data or stored state.
 */
package com.quatatia.salesforce.rest;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/info")
public class ZSalesforceRestApi {

    @GET
    @LicensedOnly
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getInfo() {

        return Response.ok("ExampleConnect Rest API. By Example Software Ltd.").build();
    }
}
