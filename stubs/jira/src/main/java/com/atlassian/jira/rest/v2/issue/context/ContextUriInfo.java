// Stand-in for Jira REST's ContextUriInfo: the address of the REST request being served.
package com.atlassian.jira.rest.v2.issue.context;

import javax.ws.rs.core.UriBuilder;

public interface ContextUriInfo {
    UriBuilder getBaseUriBuilder();
}
