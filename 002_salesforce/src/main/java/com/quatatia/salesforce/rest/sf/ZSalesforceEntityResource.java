/*
 * Exposes Salesforce entity endpoints under salesforce/entities, several of which only throw
 * DeprecatedResourceRestException. The working endpoints list the issues created from an entity
 * and schedule bulk upsert or delete of entity properties through ZSalesforceAsyncService. Each of
 * them first resolves the Salesforce context from the request, and a failure there becomes a 400
 * response. The bulk endpoints then run a matching validate method over the whole body before
 * scheduling anything; an IllegalArgumentException becomes 400, any other exception 500, and
 * success returns 204 with no-cache headers. The organization id passed to the async service
 * always comes from the resolved context, never from the body.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityIdBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyBulkDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyBulkUpsertBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyUpsertBean;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceEntityBean;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceEntityBeanFactory;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceUndeleteEntityBean;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("salesforce/entities")
public class ZSalesforceEntityResource extends ZObject {

    private final Logger logger = Logger.getLogger(getClass());
    public final SalesforceConceptService conceptService;
    public final SalesforceEntityService entityService;
    public final IssueSalesforceService issueSalesforceService;
    public final ZSalesforceEntityBeanFactory entityFactory;
    public final JiraUtils jiraUtils;
    private final ZSalesforceAsyncService zSalesforceAsyncService;
    private final ZSfContextService zSfContextService;
    /**
     * The two validators are built in the constructor rather than injected, and each instance is
     * shared by every request this resource handles.
     */
    private final InputValidator objectIdInputValidator;
    private final InputValidator issueIdInputValidator;

    private final ZIssueEntityPropertyService zIssueEntityPropertyService;

    @Inject
    public ZSalesforceEntityResource(
        final SalesforceEntityService entityService, final SalesforceConceptService conceptService,
        final IssueSalesforceService issueSalesforceService, final ZSalesforceEntityBeanFactory entityFactory,
        final JiraUtils jiraUtils, final ZSalesforceAsyncService zSalesforceAsyncService,
        final ZSfContextService zSfContextService, ZIssueEntityPropertyService zIssueEntityPropertyService
    ) {
        this.conceptService = conceptService;
        this.entityFactory = entityFactory;
        this.entityService = entityService;
        this.issueSalesforceService = issueSalesforceService;
        this.jiraUtils = jiraUtils;
        this.zSalesforceAsyncService = zSalesforceAsyncService;
        this.zSfContextService = zSfContextService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.objectIdInputValidator = new ObjectIdInputValidator();
        this.issueIdInputValidator = new IssueIdInputValidator();
    }

    @PUT
    @LicensedOnly
    @Path("bulk")
    public Response createOrUpdateSalesforceEntityBulk(
        Collection<ZSalesforceEntityBean> entityBeans,
        @Context UriInfo uriInfo, @QueryParam("eventType") String eventType
    ) {
        // Every call fails with the deprecation exception, whatever the body or query parameters
        // hold.
        throw new DeprecatedResourceRestException();
    }

    @GET
    @LicensedOnly
    @Path("{entityId}/issues")
    public Response getRelatedIssues(@Context final HttpServletRequest request, @PathParam("entityId") String entityId) throws Exception{

        ZSfContext zSfContext = null;
        Set<ZRelatedIssueBean> zIssuesByEntitySet;

        // Get ZSfContext
        try {
            // A failed context lookup is reported as 400 with the cause's message before any
            // entity lookup is tried.
            zSfContext = this.zSfContextService.getSfContextBySfRequest(request);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        // The lookup is scoped to the org of the resolved context, and an exception from it
        // propagates through the declared throws Exception without being mapped here.
        zIssuesByEntitySet = zIssueEntityPropertyService.getIssuesCreatedFromEntity(entityId, zSfContext.getOrgId());

        return Response.ok(zIssuesByEntitySet).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    @GET
    @LicensedOnly
    @Path("relatedIssues/export")
    public Response getRelatedIssuesToExport(
        @QueryParam("conceptPrefix") String conceptPrefix,
        @QueryParam("startAt") Integer startAt,
        @QueryParam("maxResults") Integer maxResults
    ) {
        // Kept only so the path still answers; each call throws the deprecation exception.
        throw new DeprecatedResourceRestException();
    }

    @PUT
    @LicensedOnly
    @Path("bulkRemove")
    public Response bulkRemove(List<Map<String, String>> entities) {
        // Each call throws the deprecation exception, and the body is ignored.
        throw new DeprecatedResourceRestException();
    }

    @PUT
    @LicensedOnly
    @Path("undelete")
    public Response undeleteSalesforceEntityBulk(List<ZSalesforceUndeleteEntityBean> entities) {
        // Each call throws the deprecation exception, and the body is ignored.
        throw new DeprecatedResourceRestException();
    }

    @POST
    @LicensedOnly
    @Path("bulk/upsert")
    public Response entityPropertiesBulkUpsert(
            @Context HttpServletRequest request,
            ZEntityPropertyBulkUpsertBean zEntityPropertyBulkUpsertBean
    ) {
        ZSfContext zSfContext = null;
        try {
            // The context must resolve before the body is examined, so an unauthenticated caller
            // gets 400 even when the body is also invalid.
            zSfContext = this.zSfContextService.getSfContextBySfRequest(request);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        try {
            // The whole body is validated before scheduling, so a single bad entity means nothing
            // is scheduled for any entity.
            validateBulkUpsertBody(zEntityPropertyBulkUpsertBean);
            zSalesforceAsyncService.scheduleEntityPropertyBulkUpsert(zSfContext.getOrgId(), zEntityPropertyBulkUpsertBean.getEntities());
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Can't update entity properties data.", illegalArgumentException);
            // Validation messages are passed through after a fixed prefix, for example "Can't
            // update entity properties data. 'entities' list cannot be empty.".
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't update entity properties data. " + illegalArgumentException.getMessage());
        } catch (Exception exception) {
            logger.error("Can't update entity properties data.", exception);
            // This covers failures from the scheduling call, and also a NullPointerException if
            // the bean itself is null.
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Can't update entity properties data. " + exception.getMessage());
        }

        // 204 is returned as soon as the scheduling call returns.
        return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
    }

    @POST
    @LicensedOnly
    @Path("bulk/delete")
    public Response entityPropertiesBulkDelete(
            @Context HttpServletRequest request,
            ZEntityPropertyBulkDeleteBean zEntityPropertyBulkDeleteBean
    ) {
        ZSfContext zSfContext = null;
        try {
            // As in the upsert endpoint, a failed context lookup yields 400 before the body is
            // examined.
            zSfContext = this.zSfContextService.getSfContextBySfRequest(request);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        try {
            // Every issue and every entity id is checked first, so a delete is scheduled only when
            // the whole body passes.
            validateBulkDeleteBody(zEntityPropertyBulkDeleteBean);
            zSalesforceAsyncService.scheduleEntityPropertyBulkDelete(zSfContext.getOrgId(), zEntityPropertyBulkDeleteBean.getIssues());
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Can't delete entity properties data.", illegalArgumentException);
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't delete entity properties data. " + illegalArgumentException.getMessage());
        } catch (Exception exception) {
            logger.error("Can't delete entity properties data.", exception);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Can't delete entity properties data. " + exception.getMessage());
        }

        return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
    }

    /**
     * Stops at the first entity that breaks a rule, and entity ids appear in the messages only
     * after the id itself has passed; for example an entity with a valid id X and json "   " fails
     * with "Invalid json for 'X' entity.".
     */
    private void validateBulkUpsertBody(ZEntityPropertyBulkUpsertBean zEntityPropertyBulkUpsertBean) {
        List<ZEntityPropertyUpsertBean> entities = zEntityPropertyBulkUpsertBean.getEntities();
        if (entities == null) {
            throw new IllegalArgumentException("There is no 'entities' field.");
        } else if (entities.size() == 0) {
            throw new IllegalArgumentException("'entities' list cannot be empty.");
        }

        for (ZEntityPropertyUpsertBean zEntityPropertyUpsertBean : entities) {
            String id = zEntityPropertyUpsertBean.getId();
            // The validator decides what counts as a valid object id, and the message leaves out
            // the rejected value.
            if (! objectIdInputValidator.validate(id)) {
                throw new IllegalArgumentException("Invalid Object Id.");
            }

            String json = zEntityPropertyUpsertBean.getJson();
            // isBlank treats null, empty and whitespace-only strings alike, so none of them is
            // accepted as json.
            if (StringUtils.isBlank(json)) {
                throw new IllegalArgumentException("Invalid json for '" + id + "' entity.");
            }

            List<String> relatedIssueIds = zEntityPropertyUpsertBean.getRelatedIssueIds();
            // Each entity must name at least one issue, otherwise the message names the entity.
            if (relatedIssueIds == null || relatedIssueIds.isEmpty()) {
                throw new IllegalArgumentException("'relatedIssueIds' list cannot be empty or null for '" + id + "' entity.");
            }

            // Every related issue id is checked, and the first invalid one ends validation for the
            // whole body.
            for (String issue : relatedIssueIds) {
                if (! this.issueIdInputValidator.validate(issue)) {
                    throw new IllegalArgumentException("Invalid Issue Id for '" + id + "' entity.");
                }
            }
        }
    }

    /**
     * Applies the same fail-fast rules per issue: each issue needs a non-blank id that passes the
     * issue validator and a non-empty entities list whose ids all pass the object validator.
     */
    private void validateBulkDeleteBody(ZEntityPropertyBulkDeleteBean zEntityPropertyBulkDeleteBean) {
        List<ZEntityPropertyDeleteBean> issues = zEntityPropertyBulkDeleteBean.getIssues();
        if (issues == null) {
            throw new IllegalArgumentException("There is no 'issues' field.");
        } else if (issues.size() == 0) {
            throw new IllegalArgumentException("'issues' list cannot be empty.");
        }

        for (ZEntityPropertyDeleteBean zEntityPropertyDeleteBean : issues) {

            String id = zEntityPropertyDeleteBean.getId();
            // The blank check runs before the validator, so a missing id gets its own message
            // instead of "Invalid Issue Id.".
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("All issues must contain 'id' field.");
            }
            else if (! issueIdInputValidator.validate(id)) {
                throw new IllegalArgumentException("Invalid Issue Id.");
            }

            List<ZEntityIdBean> entities = zEntityPropertyDeleteBean.getEntities();
            // The message is the same one used for a missing top-level list in the upsert check,
            // so it does not say which issue lacks entities.
            if (entities == null) {
                throw new IllegalArgumentException("There is no 'entities' field.");
            } else if (entities.size() == 0) {
                throw new IllegalArgumentException("'entities' list cannot be empty.");
            }

            for (ZEntityIdBean zEntityIdBean : entities) {
                String entityId = zEntityIdBean.getId();
                // A single invalid entity id under any issue rejects the whole delete request.
                if (! this.objectIdInputValidator.validate(entityId)) {
                    throw new IllegalArgumentException("Invalid Object Id.");
                }
            }
        }
    }
}
