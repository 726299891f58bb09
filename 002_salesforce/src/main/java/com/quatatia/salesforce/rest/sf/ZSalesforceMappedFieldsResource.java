package com.quatatia.salesforce.rest.sf;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The endpoint stays mapped but always throws DeprecatedResourceRestException without reading the
 * request.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path("salesforce/mappedfields/config")
public class ZSalesforceMappedFieldsResource extends ZObject {

    /**
     * No dependencies are needed; the empty constructor is marked for injection.
     */
    @Inject
    public ZSalesforceMappedFieldsResource() {

    }

    @GET
    @LicensedOnly
    public Response getMappedFieldsConfig(@Context HttpServletRequest request) {
        throw new DeprecatedResourceRestException();
    }
}
