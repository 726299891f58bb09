/*
 * Serves POST issuemapping, which stores the field mapping sent as a JSON bean for one Salesforce
 * org. The org id is read from a request header and validated before any service is called. The
 * context is then resolved by org id. The mapper turns the bean into a string and saves it against
 * that context. Both an invalid org id and any later failure give a 400 response; success gives an
 * empty, no-cache 200.
 */
package com.quatatia.salesforce.rest;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappingBean;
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

import org.apache.log4j.Logger;

/*
 * Rest API for the configuration of the fields mappings between the salesforce
 *  and jira projects.
 */
@Path("issuemapping")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZIssueMappingResource extends ZObject {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZSfContextService zSfContextService;
    private final ZIssueFieldsMapper zIssueFieldsMapper;
    private final InputValidator objectIdInputValidator;

    /**
     * Constructor.
     *
     * @param zSfContextService
     * @param zIssueFieldsMapper
     */
    @Inject
    public ZIssueMappingResource(ZSfContextService zSfContextService, ZIssueFieldsMapper zIssueFieldsMapper) {
        this.zSfContextService = zSfContextService;
        this.zIssueFieldsMapper = zIssueFieldsMapper;
        // The validator is created directly rather than injected, so every instance uses
        // ObjectIdInputValidator.
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @POST
    @LicensedOnly
    public Response saveIssueMapping(@Context HttpServletRequest request,
                                     ZSalesforceIssueMappingBean zSalesforceIssueMappingBean) {
        logger.info("Saving Issue Fields mapping...");

        // 1) We get the OrgId from the Request Header
        String orgId = URIParamsUtil.getSFOrgIDHeader(request);
        // An invalid org id is rejected before the context lookup, so nothing is read or written.
        if (!this.objectIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST
                    ,"Can't save Issue Fields mapping. Invalid Org Id.");
        }

        ZSfContext zSfContext;
        // All three steps share one try block. If building the mapping string fails,
        // setZIssueMapping is never reached and the stored mapping is left unchanged.
        try {
            // 2) Get the context for this orgId
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);

            //3) Build the issue mapping
            String strIssueMapping = zIssueFieldsMapper
                    .buildIssueMappingAsString(zSalesforceIssueMappingBean);

            //4) Save the issue mapping for this orgId
            zIssueFieldsMapper.setZIssueMapping(zSfContext, strIssueMapping);

        } catch (Exception ex) {
            // The full exception is logged, while the client receives only its message appended to
            // the error text.
            logger.error("Can't save metadata.", ex);
            throw new RESTException(Response.Status.BAD_REQUEST
                    ,"Can't save Issue Fields mapping. " + ex.getMessage());
        }

        // An empty body is enough here; the client learns of success from the status alone.
        return Response.ok().cacheControl(ZCacheControl.NO_CACHE).build();
    }
}
