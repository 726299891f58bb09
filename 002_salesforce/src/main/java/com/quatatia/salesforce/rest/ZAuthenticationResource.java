/*
 * Serves GET auth/info, which reports the connected Salesforce user and the plugin version. The
 * Salesforce context is resolved from the request, and its stored connection is loaded by the
 * context id. When the connection has an identity URL, the username is read from the identity
 * service; the plugin version comes from the plugin manager. The JSON response holds both values,
 * plus connectionId when it is not blank. Any exception thrown in the internal method becomes a
 * 400 response.
 */
package com.quatatia.salesforce.rest;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.JiraPluginManager;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("auth")
@Produces({MediaType.APPLICATION_JSON})
public class ZAuthenticationResource extends ZObject {

  private final Logger logger = Logger.getLogger(this.getClass());

  private final ZSfContextService zSfContextService;
  private final ZCSalesforceConnectionService zcSalesforceConnectionService;
  private final SalesforceResourceService salesforceResourceService;
  private final JiraPluginManager jiraPluginManager;

  @Inject
  public ZAuthenticationResource(ZSfContextService        zSfContextService,
                                 ZCSalesforceConnectionService zcSalesforceConnectionService,
                                 SalesforceResourceService      salesforceResourceService,
                                 JiraPluginManager              jiraPluginManager)
  { this.zSfContextService            = zSfContextService;
    this.zcSalesforceConnectionService = zcSalesforceConnectionService;
    this.salesforceResourceService     = salesforceResourceService;
    this.jiraPluginManager             = jiraPluginManager;
  }

  // Exceptions from context or connection lookup are not caught here; getPluginInfo turns them
  // into BAD_REQUEST.
  private Response getPluginInfoInternal(@Context HttpServletRequest request) throws Exception {
    // 1) Get the SF context and corresponding connection
    ZSfContext               zSfContext               = zSfContextService.getSfContextBySfRequest(request);
    ZCSalesforceConnection   zcSalesforceConnection   = zcSalesforceConnectionService.findById(zSfContext.getId());

    // 2) Looking for user details
    String username = null;
    try {
      // The identity call is made only when the connection stores an identity URL. Otherwise the
      // username stays null.
      if (zcSalesforceConnection.getIdentityUrl() != null) {
        // 1) Get the user data from the identity server
        JSONObject userData  = salesforceResourceService.getSfUserIdentity(zSfContext, zcSalesforceConnection.getIdentityUrl());

        // null is passed to JsonUtils.safeGet as the fallback value for the username.
        username = JsonUtils.safeGet(() -> userData.getString("username"), null);
      }
    } catch (Exception ex) {
      // A failed identity request is logged but does not abort the request, so the version can
      // still be returned.
      logger.error("Failed request to " + zcSalesforceConnection.getIdentityUrl(), ex);
    }

    String version = JsonUtils.safeGet(() -> jiraPluginManager.getPluginVersion(), null);

    // A server error is returned only when both values are missing. If the identity call failed
    // but the version is known, the response is 200 with a null username.
    if (username == null && version == null) {
      return Response.serverError().cacheControl(ZCacheControl.NO_CACHE).build();
    } else {
      JSONObject jsonResponse = new JSONObject();
      jsonResponse.put("username", username);
      jsonResponse.put("version", version);
      // isNoneBlank with one argument is true only for a non-null, non-whitespace id; otherwise
      // the connectionId key is left out.
      if (StringUtils.isNoneBlank(zcSalesforceConnection.getConnectionId())) {
        jsonResponse.put("connectionId", zcSalesforceConnection.getConnectionId());
      }

      return Response.ok(jsonResponse.toString()).cacheControl(ZCacheControl.NO_CACHE).build();
    }
  }

  /**
   * Endpoint to get connected user details.
   * @param request
   */
  @GET
  @LicensedOnly
  @Path("/info")
  public Response getPluginInfo(@Context HttpServletRequest request) {
    try {
      return getPluginInfoInternal(request);
    } catch (Exception exception) {
      // Every failure, including a missing context or connection, is reported as 400 with the
      // exception message.
      throw new RESTException(Response.Status.BAD_REQUEST, exception.getMessage());
    }
  }
}
