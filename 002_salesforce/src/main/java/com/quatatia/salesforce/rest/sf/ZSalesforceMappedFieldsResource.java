/*
 * Answers GET on salesforce/mappedfields/config by throwing DeprecatedResourceRestException
 * without touching the request. The empty constructor carries @Inject so that dependency injection
 * can still create the resource, though it holds no dependencies.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Path("salesforce/mappedfields/config")
public class ZSalesforceMappedFieldsResource extends ZObject {

    @Inject
    public ZSalesforceMappedFieldsResource() {

    }

    @GET
    @LicensedOnly
    public Response getMappedFieldsConfig(@Context HttpServletRequest request) {
        // The request is never inspected; every call ends in this exception.
        throw new DeprecatedResourceRestException();
    }
}
