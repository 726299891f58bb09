/*
 * Admin-only REST resource for mapping Jira custom fields to Salesforce object fields. One GET
 * lists an object's fields per integrated org, a POST validates and saves a mapping, and another
 * GET returns the stored mapping. Saving checks each non-empty mapping entry against all
 * Salesforce contexts: the object must be integrated in at least one context, and the field must
 * be shared for that object in at least one. Input errors return 400, and service failures are
 * logged and return 500.
 */
package com.quatatia.salesforce.jira.rest.internal;

import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.beans.ZCustomFieldSettingsBean;
import com.quatatia.salesforce.jira.rest.results.SfObjectFieldsResult;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.jira.service.ZCustomFieldServiceImpl;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.CustomFieldIdInputValidator;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectFieldNameInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/zcustomfields")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ZCustomFieldsResource extends ZObject {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final ZCustomFieldService zCustomFieldService;
    private final SalesforceMetadataService salesforceMetadataService;
	private final CurrentUserContextService currentUserContextService;
    private final ZSfContextService zSfContextService;
    
    /**
     * The three validators are built per resource instance and check only the format of ids and
     * names. Whether an object or field actually exists is checked separately against the metadata
     * service.
     */
    private final InputValidator objectNameInputValidator = new ObjectNameInputValidator();
    private final InputValidator objectFieldNameInputValidator = new ObjectFieldNameInputValidator();
    private final InputValidator customFieldIdInputValidator = new CustomFieldIdInputValidator();
    
    @Inject
    public ZCustomFieldsResource(ZCustomFieldService zCustomFieldService,
    		                  	SalesforceMetadataService salesforceMetadataService,
								CurrentUserContextService currentUserContextService,
                                ZSfContextService zSfContextService) {
    	
        this.zCustomFieldService = zCustomFieldService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.currentUserContextService = currentUserContextService;
        this.zSfContextService = zSfContextService;
    }

    /**
     * For each context where sfObject is integrated, adds its shared fields, filtered by
     * ZCustomFieldServiceImpl.FIELD_TYPE_FILTER_FOR_INDEX, under that context's org id. Contexts
     * without the object are skipped, so the result can be empty.
     */
    @GET
    @AdminOnly
    @Path("/{sfObject}/fields")
    public Response getAvailableSfObjectFields(@PathParam("sfObject") String sfObject) {
        if(!currentUserContextService.isAdmin()) {
            throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to use this resource.");
        }

        // The name is checked before any context is loaded, so a malformed name gets 400 without
        // touching the metadata service.
        if(!objectNameInputValidator.validate(sfObject)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
        }

        List<ZSfContext> sfContexts = null;
        try {
            sfContexts = zSfContextService.getAllSfContexts();
        } catch (Exception exception) {
            String message = "Unable to retrieve available Salesforce Object Fields for " + sfObject + ". ";
            logger.error(message, exception);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }

        SfObjectFieldsResult sfObjectFieldsResult = new SfObjectFieldsResult();
        for(ZSfContext zSfContext : sfContexts) {
            if(!salesforceMetadataService.isIntegratedSfObject(zSfContext, sfObject)) {
                continue;
            }

            // A failure in any single context aborts the whole request with 500, even if other
            // contexts already added fields.
            try {
                sfObjectFieldsResult.addFields(zSfContext.getOrgId(),
                        salesforceMetadataService.getSfObjectSharedFields(
                                zSfContext,
                                sfObject,
                                ZCustomFieldServiceImpl.FIELD_TYPE_FILTER_FOR_INDEX));


            } catch (Exception exception) {
                String message = "Unable to retrieve available Salesforce Object Fields for " + sfObject + ". ";
                logger.error(message, exception);
                // The log gets only the first part of the message, while the client gets it with
                // this suffix.
                message += "Failed to process metadata from database.";
                throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
            }
        }

        return Response.ok(sfObjectFieldsResult).cacheControl(CacheControl.NO_CACHE)
                .build();
    }

	/**
	 * Every mapping entry is validated before the single save call, so an invalid entry throws
	 * before anything is saved here. The whole bean, including skipped entries, is then passed to
	 * the service.
	 */
	@POST
	@AdminOnly
	@Path("/settings")
	public Response saveZCustomFieldsSettings(ZCustomFieldSettingsBean zCustomFieldSettingsBean) {
		if (!currentUserContextService.isAdmin()) {
			throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to save changes.");
		}

        List<ZSfContext> zSfContexts = null;
        try {
            zSfContexts = zSfContextService.getAllSfContexts();
        } catch (Exception exception) {
            String message = "Unable to save changes. ";
            logger.error(message, exception);
            message += "Failed to update Custom Fields Settings in zAppProperties.";
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
        }

        for(ZCustomFieldWithMappingResult zCustomFieldWithMappingResult : zCustomFieldSettingsBean.getMapping()) {
            // Entries missing either the object or the field count as empty settings and are
            // skipped, so their id is not validated either.
            if(StringUtils.isBlank(zCustomFieldWithMappingResult.getSfObject()) ||
                    StringUtils.isBlank(zCustomFieldWithMappingResult.getSfObjectField())) {
                // empty settings
                continue;
            }

            if(!customFieldIdInputValidator.validate(zCustomFieldWithMappingResult.getId())) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Custom Field Id.");
            }

            if(!objectNameInputValidator.validate(zCustomFieldWithMappingResult.getSfObject())) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
            }

            // Passes when the object is integrated in any one context; for example, integrated in
            // org B but not in org A is accepted.
            boolean notIntegratedObject = true;
            for(ZSfContext zSfContext : zSfContexts) {
                if (salesforceMetadataService.isIntegratedSfObject(zSfContext, zCustomFieldWithMappingResult.getSfObject())) {
                    notIntegratedObject = false;
                    break;
                }
            }

            if(notIntegratedObject) {
                throw new RESTException(Response.Status.BAD_REQUEST,
                        "Salesforce Object with name=" + zCustomFieldWithMappingResult.getSfObject() + " is not available.");
            }

            if(!objectFieldNameInputValidator.validate(zCustomFieldWithMappingResult.getSfObjectField())) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Field Name.");
            }

            // This check is also satisfied by any single context, which need not be the one that
            // passed the object check.
            boolean notSharedObjectField = true;
            for(ZSfContext zSfContext : zSfContexts) {
                if (salesforceMetadataService.isSharedSfObjectField(zSfContext,
                        zCustomFieldWithMappingResult.getSfObject(),
                        zCustomFieldWithMappingResult.getSfObjectField())) {
                    notSharedObjectField = false;
                    break;
                }
            }

            if(notSharedObjectField) {
                throw new RESTException(Response.Status.BAD_REQUEST,
                        "Salesforce Object Field with name=" + zCustomFieldWithMappingResult.getSfObjectField() + " is not available.");
            }
        }

		// Reached only after every non-empty entry passed all checks.
		try {
			zCustomFieldService.saveZCustomFieldsSettings(zCustomFieldSettingsBean);
		} catch (Exception exception) {
            String message = "Unable to save changes. ";
			logger.error(message, exception);
            message += "Failed to update Custom Fields Settings in zAppProperties.";
			throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
		}

		return Response.noContent().cacheControl(CacheControl.NO_CACHE).build();
	}

	/**
	 * Wraps the service's mapping list in a bean. Any failure while reading it is logged and
	 * returned as 500, while the permission check's 403 is thrown before the try block.
	 */
	@GET
	@AdminOnly
	@Path("/settings")
	public Response loadZCustomFieldsSettings() throws Exception {

		if(!currentUserContextService.isAdmin()) {
			throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to load quataTia Custom Fields Settings.");
		}

		try {
			ZCustomFieldSettingsBean zCustomFieldSettingsBean = new ZCustomFieldSettingsBean();
			zCustomFieldSettingsBean.setMapping(
					zCustomFieldService.getSalesforceFieldCustomFieldsWithSettings(true));

			return Response.ok(zCustomFieldSettingsBean).cacheControl(CacheControl.NO_CACHE)
					.build();
		} catch (Exception exception) {
            String message = "Unable to load quataTia Custom Fields settings. ";
			logger.error(message, exception);
            message += "Failed to read mapping from zAppProperties.";
			throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
		}
	}

}
