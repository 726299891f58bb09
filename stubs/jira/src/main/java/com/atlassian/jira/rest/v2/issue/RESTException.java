// Stand-in for Jira REST's RESTException: ends a resource call with a status and an ErrorCollection body.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.rest.api.util.ErrorCollection;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class RESTException extends WebApplicationException {
    public RESTException(Response.Status status, String... messages) {
        this(status, ErrorCollection.of(messages));
    }

    public RESTException(Response.Status status, Throwable cause) {
        super(cause, response(status, ErrorCollection.of(String.valueOf(cause.getMessage()))));
    }

    public RESTException(ErrorCollection errors) {
        this(Response.Status.BAD_REQUEST, errors);
    }

    public RESTException(Response.Status status, ErrorCollection errors) {
        super(response(status, errors));
    }

    private static Response response(Response.Status status, ErrorCollection errors) {
        return Response.status(status).entity(errors).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
