/*
 * Exposes REST endpoints that move attachments between Jira issues and Salesforce records: listing
 * an entity's Salesforce attachments, importing one into an issue, queuing a bulk pull, and
 * pushing a Jira attachment to Salesforce. Each endpoint first validates its raw inputs, then
 * resolves a ZSfContext, either from the org id or from the incoming request. It then checks Jira
 * permissions, and for listing and import the add-on tab settings, before delegating to the
 * Salesforce services. Import and bulk pull recompute a hash over the instance URL, issue key,
 * entity id, attachment id, file name, content type and object name, and reject any request whose
 * supplied token differs, with 403. Import enforces the webwork multipart size limit twice, first
 * against the size Salesforce reports and then against the downloaded bytes.
 */
package com.quatatia.salesforce.rest.issue;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceAttachmentService;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.rest.beans.SFAttachment;
import com.quatatia.salesforce.rest.beans.SFAttachmentBuilder;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentRequestBean;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentTarget;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceImportBean;
import com.quatatia.salesforce.rest.util.AttachmentUtils;
import com.quatatia.salesforce.rest.util.HashUtils;
import com.quatatia.salesforce.rest.util.TabUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.Jira9InjectorFactoryCompat;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.validators.FileNameInputValidator;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.ofbiz.core.util.UtilDateTime;

import webwork.config.Configuration;

/**
 * Served under the "attachment" path with JSON in and out; instances keep injected Jira and
 * Salesforce services plus helper and validator objects built in the constructor.
 */
@Path("attachment")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZIssueAttachmentResource extends ZObject {

    private final Logger logger = Logger.getLogger(getClass());
    private final AttachmentManager attachmentManager;
    private final Jira9InjectorFactoryCompat injectorFactory;
    private final JiraAuthenticationContext authContext;
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;
    private final ZSalesforceAsyncService salesforceAsyncService;
    private final SalesforceJiraSettingsService salesforceJiraSettingsService;
    private final SalesforceAttachmentService salesforceAttachmentService;
    private final AttachmentUtils attachmentUtils;
    private final HashUtils hashUtils;
    private final TabUtils tabUtils;
    private final ZIssueEntityPropertyService entityPropertyService;
    private final ZFormatUtils formatUtils;
    private final ZSfContextService zSfContextService;
    private final SalesforceCredentialsService salesforceCredentialsService;
    private final SalesforceResourceService resourceService;
    // Kept as the concrete type because sanitize is called on it, which the InputValidator
    // interface fields are not used for.
    private final FileNameInputValidator fileNameInputValidator;
    // Org id, issue key, object name and object id checks go through the shared InputValidator
    // interface; every endpoint calls validate before the value reaches a service.
    private final InputValidator orgIdInputValidator;
    private final InputValidator issueKeyValidator;
    private final InputValidator objectNameValidator;
    private final InputValidator objectIdInputValidator;

    // Prepended to the Salesforce file's base name when import writes the downloaded bytes to
    // disk; its length also keeps the prefix above the three-character minimum File.createTempFile
    // demands, even for an empty base name.
    private final String TEMP_FILE_PREFIX = "zTempFile_";

    // Only the services come from injection; the helpers and validators are created with new here,
    // so each resource instance has its own, and the date formatter factory is used only to build
    // formatUtils.
    @Inject
    public ZIssueAttachmentResource(DateTimeFormatterFactory dateTimeFormatterFactory,
                                                JiraAuthenticationContext authContext,
                                                AttachmentManager attachmentManager,
                                                ZSfContextService zSfContextService, IssueManager issueManager,
                                                PermissionManager permissionManager, ZSalesforceAsyncService salesforceAsyncService,
                                                SalesforceResourceService resourceService,
                                                TabUtils tabUtils, ZIssueEntityPropertyService entityPropertyService,
                                                SalesforceCredentialsService salesforceCredentialsService,
                                                SalesforceJiraSettingsService salesforceJiraSettingsService,
                                                SalesforceAttachmentService salesforceAttachmentService,
                                                Jira9InjectorFactoryCompat injectorFactory) {
        this.authContext = authContext;
        this.resourceService = resourceService;
        this.attachmentManager = attachmentManager;
        this.injectorFactory = injectorFactory;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.salesforceAsyncService = salesforceAsyncService;
        this.salesforceJiraSettingsService = salesforceJiraSettingsService;
        this.salesforceAttachmentService = salesforceAttachmentService;
        this.salesforceCredentialsService = salesforceCredentialsService;
        this.attachmentUtils = new AttachmentUtils();
        this.hashUtils = new HashUtils();
        this.tabUtils = tabUtils;
        this.entityPropertyService = entityPropertyService;
        this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
        this.zSfContextService = zSfContextService;
        this.fileNameInputValidator = new FileNameInputValidator();
        this.orgIdInputValidator = new OrgIdInputValidator();
        this.issueKeyValidator = new IssueKeyInputValidator();
        this.objectNameValidator = new ObjectNameInputValidator();
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    // Validates every requested attachment and every target before queuing anything, so one bad
    // entry rejects the whole batch with 400 or 403. A 200 means the async task was handed off,
    // not that files are already attached.
    @POST
    @LicensedOnly
    @Path("bulk/pullrequest")
    public Response pullSalesforceAttachments(@QueryParam("userEmail") String userEmail,
                                              @QueryParam("caseId") String caseId,
                                              @QueryParam("entityId") String entityId, List<ZPullAttachmentRequestBean> attachments,
                                              @Context UriInfo uriInfo,
                                              @Context HttpServletRequest request) {
        try {
            // The context comes from the incoming Salesforce request here rather than from an org
            // id; a failure to resolve it falls through to the generic catch and becomes a 500.
            ZSfContext zSfContext = zSfContextService.getSfContextBySfRequest(request);
            // caseId wins when present; e.g. caseId "" and entityId "E1" make anID "E1", and that
            // id is both validated and hashed into every token.
            String anID = caseId;
            if (anID == null || anID.equals("")) {
                anID = entityId;
            }
            if (!objectIdInputValidator.validate(anID)) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Entity Id");
            }
            // A null attachment list throws on iteration and is reported through the generic catch
            // as a 500.
            for (ZPullAttachmentRequestBean attachmentRequest : attachments) {
                if (!objectIdInputValidator.validate(attachmentRequest.getId())) {
                    throw new RESTException(Response.Status.BAD_REQUEST, "Invalid attachment Id(s)");
                }
                if (!attachmentUtils.validateAttachmentSourceObject(attachmentRequest.getsObjectName())) {
                    throw new RESTException(Response.Status.BAD_REQUEST, "Invalid source(s) to download");
                }
                for (ZPullAttachmentTarget target : attachmentRequest.getTargets()) {
                    if (!issueKeyValidator.validate(target.getKey())) {
                        throw new RESTException(Response.Status.BAD_REQUEST, "Invalid issue key(s)");
                    }
                    // Each target issue carries its own token, because the issue key is part of
                    // the hashed values.
                    String token = target.getToken();
                    String instanceUrl = salesforceCredentialsService.getInstanceUrl(zSfContext);
                    // The hash uses the name exactly as the client sent it; sanitizing happens
                    // only afterwards, so a name that sanitize changes still matches its token.
                    String otherToken = hashUtils.hashAttachment(instanceUrl, target.getKey(), anID, attachmentRequest.getId(), attachmentRequest.getName(), attachmentRequest.getContentType(), attachmentRequest.getsObjectName());
                    if (!otherToken.equals(token)) {
                        String message = "Cannot download attachment(s) from Salesforce, invalid token.";
                        throw new RESTException(Response.Status.FORBIDDEN, message);
                    }
                }
                // The name is overwritten in the request bean itself, so the async service
                // receives the sanitized name.
                attachmentRequest.setName(fileNameInputValidator.sanitize(attachmentRequest.getName()));
                if (!fileNameInputValidator.validate(attachmentRequest.getName())) {
                    throw new RESTException(Response.Status.BAD_REQUEST, "Invalid filename(s)");
                }
            }
            ApplicationUser user = authContext.getUser();
            // The current Jira user is handed to the async task together with the context resolved
            // from the request.
            salesforceAsyncService.pullAttachment(userEmail, anID, user, attachments, zSfContext);
        } catch (RESTException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and returned as a 500 whose body is this text plus the
            // exception message when one exists.
            String message = "Async task to pull Attachments from Salesforce failed to execute. ";
            if (e.getMessage() != null) {
                message += e.getMessage();
            }
            logger.error(message, e);
            return Response.serverError().entity(message).build();
        }
        return Response.ok().build();
    }

    // Sends one existing Jira attachment to a Salesforce entity of the given org; the caller needs
    // only BROWSE on the attachment's issue.
    @POST
    @LicensedOnly
    @Path("{attachmentId}/sync-sf/{orgId}/{entityId}")
    public Response addAttachmentToSF(@PathParam("attachmentId") String attachmentId, @PathParam("entityId") String entityId,
                                      @PathParam("orgId") String orgId, @Context UriInfo uriInfo) {
        if (!objectIdInputValidator.validate(entityId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Entity Id");
        }
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id");
        }
        // A missing attachment skips every step below and ends in the 500 at the end of the
        // method, after logging.
        Attachment attachment = attachmentManager.getAttachment(Long.valueOf(attachmentId));
        if(attachment != null) {
            // Permission is checked on the issue that owns the attachment, not on any issue key
            // supplied by the caller.
            if (!permissionManager.hasPermission(Permissions.Permission.BROWSE.getId(), attachment.getIssue(), authContext.getUser())) {
                throw new RESTException(Response.Status.FORBIDDEN, "User is not allowed to view this attachment.");
            }
            boolean success = false;
            String errorMessage = "";
            try {
                ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(orgId);
                // This per-org setting is passed straight to the attachment service as its
                // upload-mode flag.
                boolean uploadAsSalesforceFile = salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_UPLOAD_AS_SALESFORCE_FILE");
                success = salesforceAttachmentService.addSalesforceAttachment(zSfContext, attachment, entityId, uploadAsSalesforceFile);
            } catch(Exception e) {
                logger.error("Error sending Attachment to salesforce: " + attachment.getFilename(), e);
                if(e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
            }
            // Success gives 200; a failure with a message becomes a RESTException carrying it; a
            // failure without a message gives an empty 500.
            if(success) {
                return Response.ok().cacheControl(ZCacheControl.NO_CACHE).build();
            } else {
                logger.error("Error sending Attachment to salesforce: " + attachment.getFilename());
                if(!errorMessage.isEmpty()) {
                    ErrorCollection errors = new ErrorCollection();
                    // The message is routed through a SimpleErrorCollection only to copy it into
                    // the REST ErrorCollection the exception expects.
                    SimpleErrorCollection errorCollection = new SimpleErrorCollection();
                    errorCollection.addErrorMessage(errorMessage);
                    errors.addErrorMessages(errorCollection.getErrorMessages());
                    throw new RESTException(errors);
                }
            }
        } else {
            logger.error("Attachment not found: " + attachmentId);
        }
        return Response.serverError().cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Lists the Salesforce attachments of an entity linked to an issue, returning {"attachments":
    // [...]}.
    @GET
    @LicensedOnly
    @Path("{issueKey}/{orgId}/{entityId}")
    public Response getSalesforceAttachmentByEntityId(@PathParam("issueKey") String issueKey, @PathParam("orgId") String orgId,
                                                      @PathParam("entityId") String entityId) {
        logger.debug("Entering to getSalesforceAttachmentByIssueId(issueKey=" + issueKey + ", entityId=" + entityId + ", orgId=" + orgId + ")");

        // Checks run in order: input format (400), attachments tab enabled, tabs allowed for the
        // user, BROWSE on the issue, then the issue-entity link (all 403).
        if (!objectIdInputValidator.validate(entityId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Entity Id");
        }
        if (!issueKeyValidator.validate(issueKey)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key");
        }
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id");
        }

        if(!tabUtils.displaySalesforceAttachmentsTab()) {
            String message = "Attachments Tab is disabled in add-on.";
            logger.error(message);
            throw new RESTException(Response.Status.FORBIDDEN, message);
        }

        if(!tabUtils.allowDisplayTabsToCurrentUser()) {
            String message = "User is not allowed to view tabs.";
            logger.error(message);
            throw new RESTException(Response.Status.FORBIDDEN, message);
        }

        MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
        // An unknown issue key and a missing BROWSE permission produce the same 403.
        if (issue == null || !permissionManager.hasPermission(Permissions.Permission.BROWSE.getId(), issue, authContext.getUser())) {
            throw new RESTException(Response.Status.FORBIDDEN, "User is not allowed to view Issue '" + issueKey + "'");
        }
        // The issue must hold a stored link to this entity for this org; otherwise any valid
        // entity id could be read through any visible issue.
        if (entityPropertyService.getSfEntity(issueKey, orgId, entityId) == null) {
            throw new RESTException(Response.Status.FORBIDDEN, "It seems that '" + issueKey + "' is not linked to '" + entityId + "'");
        }

        final ZSfContext context;

        try {
            // Context and instance URL are resolved only after all permission checks; their
            // failures become 400 with the underlying message.
            context = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            logger.error("Cannot retrieve attachments for entityId=" + entityId, e);
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        final String instanceUrl;

        try {
            instanceUrl = salesforceCredentialsService.getInstanceUrl(context);
        } catch (Exception e) {
            logger.error("Cannot retrieve attachments for entityId=" + entityId, e);
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }


        Map<String, Object> response = new HashMap<String, Object>();
        List<SFAttachment> attachmentsSF = new ArrayList<SFAttachment>();

        try{
            // A null result from the resource service gives the 400 below rather than an empty
            // list.
            JSONObject attachmentByIssueId = resourceService.getSalesforceAttachmentByEntityId(context, entityId);
            if(attachmentByIssueId != null){
                // Each value is expected to be an object with id, name, contentType, sObjectName
                // and integer size; modifiedDate and ownerName are optional and default to "".
                for(Iterator<String> keys = attachmentByIssueId.keys(); keys.hasNext();) {
                    // The per-item try lets a malformed or non-object entry be logged at debug
                    // level and skipped, so the rest of the list is still returned.
                    try {
                        String key = keys.next();
                        JSONObject attachmentItem = attachmentByIssueId.optJSONObject(key);
                        // The builder receives the instance URL, issue key, entity id and
                        // hashUtils, which together with the item fields are the same inputs the
                        // import endpoint hashes.
                        SFAttachmentBuilder sfAttachmentBuilder = new SFAttachmentBuilder(instanceUrl, issueKey, entityId, formatUtils, hashUtils);
                        sfAttachmentBuilder.sfAttachmentId(attachmentItem.getString("id"))
                                .filename(attachmentItem.getString("name"))
                                .contentType(attachmentItem.getString("contentType"))
                                .type(attachmentItem.getString("sObjectName"))
                                .size(attachmentItem.getInt("size"));

                        String modifiedDate = attachmentItem.optString("modifiedDate", "");
                        String ownerName = attachmentItem.optString("ownerName", "");
                        sfAttachmentBuilder.modifiedDate(modifiedDate)
                                .ownerName(ownerName);

                        SFAttachment sfAttachment = sfAttachmentBuilder.build();
                        attachmentsSF.add(sfAttachment);
                    } catch (Exception e) {
                        logger.debug("Failed to retrieve Salesforce Attachments for Issue '" + issueKey + "'", e);
                    }
                }
                response.put("attachments", attachmentsSF);
                return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
            }
            return Response.status(400).entity(ErrorCollection.of(String.format("Could not retrieve Attachments for Entity %s", entityId)))
                    .cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (Exception e) {
            // The exception message is preferred; the formatted fallback is used only when it is
            // null or empty.
            String unknownError = "Unknown Error. Failed to retrieve Attachments from Entity %s";
            String message = (e.getMessage() != null) && (!e.getMessage().isEmpty()) ?  e.getMessage() : String.format(unknownError, entityId);
            logger.error(message, e);
            return Response.serverError().entity(ErrorCollection.of(message))
                    .cacheControl(ZCacheControl.NO_CACHE).build();
        }
    }

    // Imports one Salesforce attachment into an issue. It rejects bad input with 400, closed tabs
    // and unlinked entities with 403, and a token mismatch with 403, then checks the reported
    // size. After that it downloads the bytes, checks their length and creates the Jira attachment
    // from a temp file.
    @POST
    @LicensedOnly
    @Path("{issueKey}/{orgId}/import")
    public Response importAttachment(@PathParam("issueKey") String issueKey, @PathParam("orgId") String orgId,
                                     @QueryParam("token") String token, ZSalesforceImportBean zSalesforceImportBean) throws Exception {

        logger.debug("Entering to importAttachment(issueKey=" + issueKey + ", sfAttachmentId="
                + zSalesforceImportBean.getAttachmentId() + ", orgId=" + orgId + ")");

        if (!issueKeyValidator.validate(issueKey)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key");
        }
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id");
        }

        // Context and instance URL are needed before the tab check because the token hash below
        // includes the instance URL; failures here become 400.
        final ZSfContext context;
        try {
            context = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            logger.error("Cannot import attachment to issue=" + issueKey, e);
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        final String instanceUrl;
        try {
            instanceUrl = salesforceCredentialsService.getInstanceUrl(context);
        } catch (Exception e) {
            logger.error("Cannot import attachment to issue=" + issueKey, e);
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        // Importing requires at least one enabled tab that allows downloading attachments
        if((!tabUtils.displaySalesforceAttachmentsTab()) &&
                ((!tabUtils.displaySalesforceFeedsTab()) ||
                        ((tabUtils.displaySalesforceFeedsTab() && !tabUtils.allowDownloadFeedsAttachments()) &&
                                (!tabUtils.allowDownloadEmailAttachmentsInFeedsTab()))) &&
                ((!tabUtils.displaySalesforceEmailsTab()) ||
                        ((tabUtils.displaySalesforceEmailsTab() && !tabUtils.allowDownloadEmailAttachmentsInEmailsTab())))) {
            // Example: attachments tab off, feeds tab on with feed downloads off but email
            // downloads in feeds on makes the condition false, so import proceeds; with every tab
            // off it is true and this 403 is thrown.
            String message = "Failed to import Attachments to JIRA. Forbidden operation.";
            logger.error(message);
            throw new RESTException(Response.Status.FORBIDDEN, message);
        }

        if(!tabUtils.allowDisplayTabsToCurrentUser()) {
            String message = "Failed to import Attachments to JIRA. User is not allowed to view tabs.";
            logger.error(message);
            throw new RESTException(Response.Status.FORBIDDEN, message);
        }

        if(!objectIdInputValidator.validate(zSalesforceImportBean.getAttachmentId())) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Attachment Id");
        }
        if (!objectIdInputValidator.validate(zSalesforceImportBean.getEntityId())) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Entity Id");
        }

        // The sanitized name becomes the Jira attachment name, while the token hash and temp file
        // name still use the name as sent.
        final String sanitizedFileName = fileNameInputValidator.sanitize(zSalesforceImportBean.getFilename());
        if (!fileNameInputValidator.validate(sanitizedFileName)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid filename");
        }

        if (!issueKeyValidator.validate(issueKey)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key");
        }

        if (!objectNameValidator.validate(zSalesforceImportBean.getAttachmentObjName())) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Object Name");
        }

        // The link check runs before the token check, so an unlinked entity is refused whatever
        // token is supplied.
        SfEntity sfEntity = entityPropertyService.getSfEntity(issueKey, orgId, zSalesforceImportBean.getEntityId());
        if(sfEntity == null){
            String message = "It seems that '" + issueKey + "' is not linked to '" + zSalesforceImportBean.getEntityId() + "'";
            throw new RESTException(Response.Status.FORBIDDEN, message);
        } else{
            // The same field order as in the bulk pull hash; changing the order or any field
            // invalidates every token a client already holds.
            String otherToken = hashUtils.hashAttachment(instanceUrl, issueKey, zSalesforceImportBean.getEntityId(),
                    zSalesforceImportBean.getAttachmentId(), zSalesforceImportBean.getFilename(), zSalesforceImportBean.getContentType(), zSalesforceImportBean.getAttachmentObjName());
            if(!otherToken.equals(token)){
                String message = "Cannot import attachment from Salesforce, invalid token.";
                throw new RESTException(Response.Status.FORBIDDEN, message);
            }
        }

        // A limit of 0 disables both size checks, and 0 is also what getJiraMaxSizeAttachmentLimit
        // returns when the setting cannot be read.
        Long maxSizeLimit = getJiraMaxSizeAttachmentLimit();
        // This pre-check uses the size Salesforce reports, so an oversized file is refused before
        // any download; FileSize.format renders the limit in readable units.
        if(!isAttachmentSizeValid(context, zSalesforceImportBean, maxSizeLimit)) {
            String fileSizeMessage = "File exceeds maximum size limit set by the administrator (" + FileSize.format(maxSizeLimit) + ")";
            throw new RESTException(Response.Status.BAD_REQUEST, fileSizeMessage);
        }

        HttpGet httpGet = new HttpGet();
        try{
            ApplicationUser user = authContext.getUser();
            MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            // Needs the attachments feature enabled globally and CREATE_ATTACHMENT for the current
            // user on this issue; otherwise the 400 below names which condition failed.
            if(injectorFactory.isAttachmentsEnabled() && canUserCreateAttachment(user, issue)){
                // The download path depends on the object type; a null path means the object name
                // is not one composeBlobpath handles, and the result is a 400.
                String blobpath = attachmentUtils.composeBlobpath(zSalesforceImportBean.getAttachmentObjName(), zSalesforceImportBean.getAttachmentId());
                if (blobpath == null) {
                    String message = "Invalid Salesforce blob path for Attachment " + zSalesforceImportBean.getAttachmentId() + ".";
                    return Response.status(400).entity(ErrorCollection.of(message)).cacheControl(ZCacheControl.NO_CACHE).build();
                } else {
                    try {
                        byte[] bytes;
                        // The stream is closed by try-with-resources before any checks, and the
                        // whole file is held in memory as a byte array.
                        try (InputStream inputStream = resourceService.getSalesforceAttachment(context, zSalesforceImportBean.getAttachmentId(), blobpath)) {
                            bytes = IOUtils.toByteArray(inputStream);
                        }
                        // Second size check on the real byte count, guarding against reported
                        // metadata that was missing (treated as size 0) or wrong.
                        if(isAttachmentSizeValid(bytes, maxSizeLimit)) {
                            // An empty download is reported as 404, on the assumption that the
                            // file no longer exists in Salesforce.
                            if(bytes.length > 0) {
                                // getExtension returns no leading dot, so "report.pdf" gives a
                                // name like zTempFile_report<random>pdf, and a file with no
                                // extension gets an empty suffix.
                                File file = File.createTempFile(TEMP_FILE_PREFIX + FilenameUtils.getBaseName(zSalesforceImportBean.getFilename()),
                                        FilenameUtils.getExtension(zSalesforceImportBean.getFilename()));
                                // deleteOnExit is a fallback only; the finally block below deletes
                                // the file as soon as createAttachment returns or throws.
                                file.deleteOnExit();
                                try {
                                    FileUtils.writeByteArrayToFile(file, bytes);
                                    // Author is the current user and created time is now; the file
                                    // is passed with copySourceFile(false), and no zip, thumbnail
                                    // or property settings are given.
                                    CreateAttachmentParamsBean.Builder builder = new CreateAttachmentParamsBean.Builder();
                                    builder.file(file)
                                            .filename(sanitizedFileName)
                                            .contentType(zSalesforceImportBean.getContentType())
                                            .author(user)
                                            .issue(issue)
                                            .zip(false)
                                            .thumbnailable(null)
                                            .attachmentProperties(null)
                                            .createdTime(UtilDateTime.nowTimestamp())
                                            .copySourceFile(false);
                                    CreateAttachmentParamsBean createAttachmentBean = builder.build();
                                    attachmentManager.createAttachment(createAttachmentBean);
                                } finally {
                                    file.delete();
                                }
                            } else {
                                String message = "It seems that Attachment '" + zSalesforceImportBean.getAttachmentId() + "' is no longer available in Salesforce.";
                                return Response.status(404).entity(ErrorCollection.of(message)).cacheControl(ZCacheControl.NO_CACHE).build();
                            }
                        } else {
                            String message = "File exceeds maximum size limit set by the administrator (" + FileSize.format(maxSizeLimit) + ")";
                            return Response.status(400).entity(ErrorCollection.of(message)).cacheControl(ZCacheControl.NO_CACHE).build();
                        }
                    }catch (SfResponseErrorException sfResponseErrorException){
                        return Response.status(400).entity(ErrorCollection.of(sfResponseErrorException.getMessage()))
                                .cacheControl(ZCacheControl.NO_CACHE).build();
                    } catch (Exception exception){
                        String message = "Failed to retrieve Attachment '" + zSalesforceImportBean.getAttachmentId() +
                                "' from Salesforce. View logs to find out what went wrong.";
                        logger.error("Failed to retrieve Attachment '" + zSalesforceImportBean.getAttachmentId() + "' from Salesforce.", exception);
                        return Response.status(500).entity(ErrorCollection.of(message)).cacheControl(ZCacheControl.NO_CACHE).build();
                    }
                }
            } else {
                // Message for the else branch: a disabled attachments feature takes precedence
                // over the permission message.
                String message = !injectorFactory.isAttachmentsEnabled()
                        ? "Attachments module is disable. Go to System section to enable it."
                        : user.getDisplayName() + " has no permission to create attachments to Issue '" + issueKey + "'";
                return Response.status(400).entity(ErrorCollection.of(message))
                        .cacheControl(ZCacheControl.NO_CACHE).build();
            }
        } catch (Exception e){
            String unknownError = "Unknown Error. Failed to import Attachment '%s' from Salesforce to Issue '%s'. " +
                    "View logs to find out what went wrong. If error persists, please contact to " +
                    "<a href='mailto: support@vendor.example' target='_blank'>Vendor Support</a>";
            String message = (e.getMessage() != null) && (!e.getMessage().isEmpty()) ?  e.getMessage() :
                    String.format(unknownError, zSalesforceImportBean.getAttachmentId(), issueKey);
            logger.error(message, e);
            return Response.serverError().entity(ErrorCollection.of(message))
                    .cacheControl(ZCacheControl.NO_CACHE).build();
        } finally {
            httpGet.releaseConnection();
        }

        // Reached only after createAttachment returned normally; every other path has already
        // returned or thrown.
        return Response.ok().cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Only the CREATE_ATTACHMENT project permission is consulted here; the global attachments
    // switch is checked separately by the caller.
    private boolean canUserCreateAttachment(final ApplicationUser user, MutableIssue issue) {
        if (!permissionManager.hasPermission(Permissions.Permission.CREATE_ATTACHMENT.getId(), issue, user)) {
            return false;
        }
        return true;
    }

    // Looks up the attachment's reported size by re-fetching the entity's attachment list and
    // indexing it by attachment id. The size is read as a string and parsed. If the lookup or
    // parse fails, or the id is absent, the size stays 0 and the check passes. Example: a limit of
    // 10485760 with a reported size of 20000000 returns false.
    private boolean isAttachmentSizeValid(ZSfContext zSfContext, ZSalesforceImportBean zSalesforceImportBean, Long maxSizeLimit) {
        boolean canImportAttachment = true;

        Long attachmentSize = 0L;
        try{
            JSONObject attachmentByIssueId = resourceService.getSalesforceAttachmentByEntityId(zSfContext, zSalesforceImportBean.getEntityId());
            JSONObject attachmentItem = attachmentByIssueId.optJSONObject(zSalesforceImportBean.getAttachmentId());
            if(attachmentItem != null) {
                attachmentSize = Long.valueOf(attachmentItem.getString("size"));
            }
        }
        catch (Exception e){
            logger.warn("Failed to verify attached file size or maximum size limit attachment setting", e);
        }

        // Zero means no configured limit, so every size is accepted.
        if(maxSizeLimit!=0) {
            if( attachmentSize > maxSizeLimit) {
                canImportAttachment = false;
            }
        }

        return canImportAttachment;
    }

    // Compares the actual byte count with the limit, where 0 means unlimited; e.g. 5000 bytes
    // against a limit of 4096 returns false, and any length passes when the limit is 0.
    private boolean isAttachmentSizeValid(byte[] attachmentStream, long maxSizeLimit) {
        boolean canImportAttachment = true;

        long fileSize = attachmentStream.length;

        if(maxSizeLimit != 0 && fileSize > maxSizeLimit) {
            canImportAttachment = false;
        }

        return canImportAttachment;
    }

    // Reads the webwork multipart maximum size setting as a number of bytes. A missing or
    // non-numeric value is logged and yields 0, which both size checks treat as no limit.
    private Long getJiraMaxSizeAttachmentLimit() {
        Long maxSizeLimit = 0L;
        try {
            maxSizeLimit = Long.valueOf(Configuration.getString("webwork.multipart.maxSize"));
        }catch (Exception e){
            logger.warn("Failed to retrieve maximum size limit attachment setting", e);
        }
        return maxSizeLimit;
    }
}
