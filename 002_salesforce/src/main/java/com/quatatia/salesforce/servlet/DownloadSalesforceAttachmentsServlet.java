/*
 * Serves a Salesforce attachment to a logged-in Jira user only after a chain of gates. Each gate
 * ends the request with a redirect or an HTML error page when it fails. GET and POST follow the
 * same path: XSRF and login checks, tab feature flags, parameter validation, Jira browse
 * permission, an issue-to-record link, the org context and instance URL, group membership and a
 * hash token comparison. When every gate passes, the file is fetched from Salesforce, buffered in
 * memory and written back as an octet stream. Failures render a popup-decorated HTML page.
 */
package com.quatatia.salesforce.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.XsrfInvocationChecker;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.AttachmentUtils;
import com.quatatia.salesforce.rest.util.HashUtils;
import com.quatatia.salesforce.rest.util.TabUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.validators.FileNameInputValidator;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

@LicensedOnly
public class DownloadSalesforceAttachmentsServlet extends HttpServlet {

    private final Logger logger = Logger.getLogger(getClass());

    private final ZAppProperties zAppProperties;
    private final GroupManager groupManager;
    private final PermissionManager permissionManager;
    private final IssueManager issueManager;
    private final ZIssueEntityPropertyService entityPropertyService;
    private final AttachmentUtils attachmentUtils;
    private final HashUtils hashUtils;
    private final TabUtils tabUtils;
    private final JiraAuthenticationContext authenticationContext;
    private final SalesforceResourceService resourceService;
    private final ZSfContextService contextService;
    private final FileNameInputValidator fileNameInputValidator;
    private final SalesforceCredentialsService credentialsService;
    private final XsrfInvocationChecker xsrfInvocationChecker;
    private final InputValidator keyValidator;
    private final InputValidator orgIdInputValidator;
    private final InputValidator idValidator;

    /**
     * Jira and Salesforce services are injected. The attachment, hash and file name helpers and
     * the three id validators are built here with no arguments, so each servlet instance holds its
     * own.
     */
    public DownloadSalesforceAttachmentsServlet(
            GroupManager groupManager, SalesforceResourceService resourceService, ZSfContextService contextService,
            SalesforceCredentialsService credentialsService, PermissionManager permissionManager,
            IssueManager issueManager, ZIssueEntityPropertyService entityPropertyService, TabUtils tabUtils,
            JiraAuthenticationContext jiraAuthenticationContext, XsrfInvocationChecker xsrfInvocationChecker,
            ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
        this.groupManager = groupManager;
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.entityPropertyService = entityPropertyService;
        this.attachmentUtils = new AttachmentUtils();
        this.hashUtils = new HashUtils();
        this.tabUtils = tabUtils;
        this.fileNameInputValidator = new FileNameInputValidator();
        this.authenticationContext = jiraAuthenticationContext;
        this.xsrfInvocationChecker = xsrfInvocationChecker;

        this.resourceService = resourceService;
        this.contextService = contextService;
        this.credentialsService = credentialsService;

        this.keyValidator = new IssueKeyInputValidator();
        this.orgIdInputValidator = new OrgIdInputValidator();
        this.idValidator = new ObjectIdInputValidator();
    }

    /**
     * GET is routed to doPost, so a download requested either way goes through the same XSRF,
     * login, permission and token checks.
     */
    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        doPost(httpServletRequest, httpServletResponse);
    }

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {

        // The XSRF check runs before anything else, so a request without a valid token is
        // redirected to the missing-token page even before login is checked.
        if (!this.xsrfInvocationChecker.checkWebRequestInvocation(httpServletRequest).isValid()) {
            String errorMsg = "Missing xsrf token.";
            this.logger.error(errorMsg);
            httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
            return;
        }

        // Anonymous users are sent to the login page; the redirect carries no return destination.
        if (!authenticationContext.isLoggedInUser()) {
            httpServletResponse.sendRedirect( getLoginRedirectionPath(httpServletRequest));
            return;
        }

        // A download is allowed if any one of three conditions holds. Either the attachments tab
        // is shown, or the feeds tab is shown with feed or email attachment downloads allowed, or
        // the emails tab is shown with email attachment downloads allowed. Example: with the
        // attachments and emails tabs off and the feeds tab on but both feed download options off,
        // the request gets 403.
        if (tabUtils.displaySalesforceAttachmentsTab() ||
                (
                        tabUtils.displaySalesforceFeedsTab() &&
                        (
                                tabUtils.allowDownloadFeedsAttachments() ||
                                tabUtils.allowDownloadEmailAttachmentsInFeedsTab()
                        )
                )
                ||
                (
                        tabUtils.displaySalesforceEmailsTab() &&
                        tabUtils.allowDownloadEmailAttachmentsInEmailsTab()
                )) {
            //This is ok. Continue
        } else {
            String message = "Failed to download Attachments. Forbidden operation.";
            this.logger.error(message);
            buildForbiddenMessage(httpServletResponse, message);
            return;
        }

        // Unlike the feature check above, this rejection answers with 400 rather than 403.
        if (!this.tabUtils.allowDisplayTabsToCurrentUser()) {
            String message = "Failed to download Attachments. User is not allowed to view tabs.";
            this.logger.error(message);
            buildBadRequestMessage(httpServletResponse,message);
            return;
        }

        // Only issueKey, orgId and entityId go through validators here. contentType, attachmentId,
        // sObjName and token are bound only by the hash token check further down.
        String entityId = httpServletRequest.getParameter("entityId");
        String issueKey = httpServletRequest.getParameter("issueKey");
        String contentType = httpServletRequest.getParameter("contentType");
        String orgId = httpServletRequest.getParameter("orgId");

        if (!keyValidator.validate(issueKey)) {
            String message = "IssueKey is not valid";
            buildBadRequestMessage(httpServletResponse, message);
            return;
        }

        if (!orgIdInputValidator.validate(orgId)) {
            String message = "Org Id is not valid";
            buildBadRequestMessage(httpServletResponse, message);
            return;
        }

        if (!idValidator.validate(entityId)) {
            String message = "Entity Id is not valid";
            buildBadRequestMessage(httpServletResponse, message);
            return;
        }

        String attachmentId = httpServletRequest.getParameter("attachmentId");
        String attachmentName = httpServletRequest.getParameter("attachmentName");

        // The name is sanitized before it is validated. The sanitized form goes into
        // Content-Disposition, while the raw attachmentName goes into the token hash.
        String sanitizedAttachmentName = this.fileNameInputValidator.sanitize(attachmentName);
        if (!fileNameInputValidator.validate(sanitizedAttachmentName)) {
            String message = "Invalid filename";
            buildBadRequestMessage(httpServletResponse, message);
            return;
        }

        String sObjName = httpServletRequest.getParameter("sObjName");
        // A null blob path does not stop the request here; it leads to the "Invalid Salesforce
        // blob path" page inside the download block.
        String blobPath = this.attachmentUtils.composeBlobpath(sObjName, attachmentId);
        String token = httpServletRequest.getParameter("token");

        // getLoggedInUser cannot be null at this point because anonymous requests were redirected
        // above.
        String username = authenticationContext.getLoggedInUser().getUsername();

        // Jira browse permission is checked first, then the issue-to-record link. Both failures
        // answer 403 with the username, key or entity id HTML-escaped into the message.
        if (!this.validateUserPermission(username, issueKey)) {
            String message = "It seems that '" + StringEscapeUtils.escapeHtml4(username) + "' has not permission to view Issue '" + StringEscapeUtils.escapeHtml4(issueKey) + "'";
            buildForbiddenMessage(httpServletResponse, message);
            return;
        }

        if (!this.isIssueKeyLinkedToCase(issueKey, entityId, orgId)) {
            String message = "It seems that '" + StringEscapeUtils.escapeHtml4(issueKey) + "' is not linked to '" + StringEscapeUtils.escapeHtml4(entityId) + "'";
            buildForbiddenMessage(httpServletResponse, message);
            return;
        }

        // Any failure to resolve the org context becomes a 400 "Invalid Org Id." page; the cause
        // appears only in the log.
        ZSfContext context;
        try {
            context = contextService.getSfContextByOrgId(orgId);
        }catch(Exception e){
            logger.error("Invalid OrgId", e);
            buildBadRequestMessage(httpServletResponse, "Invalid Org Id.");
            return;
        }

        String instanceUrl;
        try {
            // The instance URL is one of the hash inputs, so a token only matches for the
            // Salesforce instance it was computed with.
            instanceUrl = credentialsService.getInstanceUrl(context);
        }catch(Exception e){
            logger.error("Invalid instance Url", e);
            buildBadRequestMessage(httpServletResponse, "Invalid instance Url.");
            return;
        }

        // The conditions are evaluated left to right, so the token is hashed only when a tab is
        // visible and the user is in an allowed group. All three failures share one 403 message
        // that names the escaped attachment id.
        if (!this.thereIsAtLeastOneTabVisible() ||
                !this.allowDisplayCaseTabsToUser(username) ||
                !this.validateToken(instanceUrl, issueKey, entityId, token, attachmentId, contentType, attachmentName, sObjName)) {
            String message = "You don't have permission to download " + StringEscapeUtils.escapeHtml4(attachmentId);
            buildForbiddenMessage(httpServletResponse, message);
            return;
        }

        // Both streams are declared outside the try so the finally block can close the servlet
        // stream whichever branch ran.
        ServletOutputStream servletOutputStream = null;
        ZByteArrayOutputStream zOutputStream = null;
        try {
            if (blobPath != null) {
                try {

                    // Stream, not temp file
                    InputStream inputStream = resourceService.getSalesforceAttachment(context, attachmentId, blobPath);

                    // The whole attachment is copied into memory before any header is set. That
                    // way the byte count is known for setContentLengthLong, and an empty result
                    // can get its own page.
                    Long contentLength = 0L;
                    zOutputStream = new ZByteArrayOutputStream();

                    try {
                        // copyLarge returns the number of bytes copied as a long. A copy failure
                        // is logged and rethrown to the generic Exception handler below, and the
                        // Salesforce stream is closed either way.
                        contentLength = IOUtils.copyLarge(inputStream, zOutputStream);
                    } catch (Exception e) {
                        logger.error("Error when copying salesforce stream to temporary OutputStream."+e.getMessage(), e);
                        throw e;
                    }finally {
                        if(inputStream!=null) {
                            inputStream.close();
                        }
                    }

                    // Zero bytes from Salesforce is treated as an attachment that no longer
                    // exists.
                    if (contentLength>0) {
                        httpServletResponse.setContentType("application/octet-stream");
                        httpServletResponse.setHeader("Cache-Control", "max-age=30");
                        httpServletResponse.setHeader("Pragma", "No-cache");
                        httpServletResponse.setDateHeader("Expires", 0);
                        // This uses the UTF-8 filename* form of Content-Disposition. URLEncoder
                        // turns spaces into '+', so they are replaced with %20: "Q3 report.pdf"
                        // becomes "Q3%20report.pdf".
                        httpServletResponse.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(sanitizedAttachmentName, "UTF-8").replace("+", "%20"));
                        httpServletResponse.setContentLengthLong(contentLength);

                        // The binary stream is obtained only on this path. Every error path writes
                        // through getWriter instead, and a response cannot use both.
                        servletOutputStream = httpServletResponse.getOutputStream();
                        try {
                            // Once writing has begun, headers and part of the body may already be
                            // sent, so a failure here is only logged and no error page is
                            // attempted.
                            IOUtils.copyLarge(zOutputStream.getInputStream(), servletOutputStream);
                            servletOutputStream.flush();
                        } catch (Exception e) {
                            logger.error("Unexpected error while writing attachment: " + attachmentName, e);
                        } finally {
                            //Release the buffer even if an error occurred
                            zOutputStream.release();
                        }

                    }else {
                        // This page and the error pages below it are written without changing the
                        // response status.
                        String message = "It seems that Attachment '" + StringEscapeUtils.escapeHtml4(attachmentId) + "' is no longer available in Salesforce.";
                        String html = "<html><head><title>Oops, It seems something went wrong</title>" +
                                "<content tag='no-page-header'>true</content>" +
                                "<meta name='decorator' content='atl.popup'/></head><body><div id='page'>" +
                                "<section id='content' role='main'>" +
                                "<center><h2>Oops, It seems something went wrong</h2>" +
                                "<h3><b>Add-on Message</b></h3>" +
                                "<table><tbody><tr><td><b>Warning:</b></td><td>" + message + "</td></tr></tbody></table>" +
                                "</center></section></div></body></html>";
                        writeResponseBodyForHttpServlet(httpServletResponse, html);
                    }
                } catch (SfResponseErrorException sfResponseErrorException) {
                    String html = "<html><head><title>Oops, It seems something went wrong</title>" +
                            "<content tag='no-page-header'>true</content>" +
                            "<meta name='decorator' content='atl.popup'/></head><body><div id='page'>" +
                            "<section id='content' role='main'><center><h2>Oops, It seems something went wrong</h2>" +
                            "<h3><b>Salesforce Response</b></h3>" +
                            "<table><tbody>";

                    // The Salesforce error message is escaped because it is shown inside the HTML
                    // table.
                    html += "<tr><td><b>Response Status:</b></td><td>" + StringEscapeUtils.escapeHtml4(sfResponseErrorException.getMessage()) + "</td></tr>";
                    html += "</tbody></table></center></section></div></body></html>";

                    writeResponseBodyForHttpServlet(httpServletResponse, html);
                } catch (Exception exception) {
                    // The page shows only a generic escaped message; the full exception and raw id
                    // go to the log.
                    String message = "Failed to retrieve Attachment '" + StringEscapeUtils.escapeHtml4(attachmentId) + "' from Salesforce. View logs to find out what went wrong.";
                    this.logger.error("Failed to retrieve Attachment '" + attachmentId + "' from Salesforce.", exception);
                    String html = "<html><head><title>Oops, It seems something went wrong</title>" +
                            "<content tag='no-page-header'>true</content>" +
                            "<meta name='decorator' content='atl.popup'/></head><body><div id='page'>" +
                            "<section id='content' role='main'><center><h2>Oops, It seems something went wrong</h2>" +
                            "<h3><b>Salesforce Response</b></h3>" +
                            "<table><tbody>";
                    html += "<tr><td><b>Error Message:</b></td><td>" + message + "</td></tr>";
                    html += "</tbody></table></center></section></div></body></html>";
                    writeResponseBodyForHttpServlet(httpServletResponse, html);
                }
            } else {
                // Reached when composeBlobpath returned null for the given sObjName and attachment
                // id.
                String message = "Invalid Salesforce blob path for Attachment " + StringEscapeUtils.escapeHtml4(attachmentId);
                String html = "<html><head><title>Oops, It seems something went wrong</title>" +
                        "<content tag='no-page-header'>true</content>" +
                        "<meta name='decorator' content='atl.popup'/></head><body><div id='page'>" +
                        "<section id='content' role='main'>" +
                        "<center><h2>Oops, It seems something went wrong</h2>" +
                        "<h3><b>Add-on Message</b></h3>" +
                        "<table><tbody><tr><td><b>Warning:</b></td><td>" + message + "</td></tr></tbody></table>" +
                        "</center></section></div></body></html>";
                writeResponseBodyForHttpServlet(httpServletResponse, html);
            }
        } catch (Exception e) {
            String unknownError = "Unknown Error. Failed to retrieve Attachment '" + StringEscapeUtils.escapeHtml4(attachmentId) + "' from Salesforce. <br>" +
                    " View logs to find out what went wrong. <br> " +
                    "If error persists, please contact to <a href='mailto: support@vendor.example' target='_blank'>Add-on Support</a>";
            // Uses the escaped exception message when it is non-empty; otherwise it uses the
            // generic unknown-error text.
            String message = e.getMessage() != null && !e.getMessage().isEmpty() ? StringEscapeUtils.escapeHtml4(e.getMessage()) : String.format(unknownError, attachmentId);

            String  html = "<html><head><title>Oops, It seems something went wrong</title>" +
                    "<content tag='no-page-header'>true</content>" +
                    "<meta name='decorator' content='atl.popup'/></head><body><div id='page'>" +
                    "<section id='content' role='main'><center><h2>Oops, It seems something went wrong</h2>" +
                    "<h3><b>Add-on Response</b></h3>" +
                    "<table><tbody><tr><td><b>Exception Message:</b></td><td>" + message + "</td></tr></tbody></table>" +
                    "</center></section></div></body></html>";

            logger.error(message, e);

            // The status is set before the body is written, because the status cannot change once
            // the writer has flushed the response.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeResponseBodyForHttpServlet(httpServletResponse, html);
            return;
        } finally {
            // The servlet output stream is non-null only if the successful download path opened
            // it.
            if(servletOutputStream!=null){
                servletOutputStream.close();
            }

        }
    }

    private String getLoginRedirectionPath(HttpServletRequest httpServletRequest) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(httpServletRequest.getContextPath()).append("/login.jsp");
        return stringBuilder.toString();
    }

    /**
     * Three display flags are read from the app properties and the emails flag from TabUtils. The
     * result is true if any one of them is on.
     */
    private boolean thereIsAtLeastOneTabVisible() {
        return zAppProperties.isDisplaySfAttachmentsTab() || zAppProperties.isDisplaySfFeedsTab() || zAppProperties.isDisplaySfCommentsTab() || tabUtils.displaySalesforceEmailsTab();
    }

    /**
     * A null or blank group setting means no restriction. Otherwise the comma-separated names are
     * trimmed, and the method returns true at the first existing group that contains the user.
     * Example: " jira-users, support" with the user in support gives true. Names of groups that do
     * not exist are skipped, and if no group matches the result is false.
     */
    private boolean allowDisplayCaseTabsToUser(String username) {
        String groups = this.zAppProperties.getAllowDisplaySfObjectTabsToGroups();
        if(groups!=null && !groups.trim().isEmpty()) {
            String[] selectedGroups = groups.split(",");
            for(int i=0; i<selectedGroups.length; i++) {

                String group = selectedGroups[i].trim();

                if (this.groupManager.groupExists(group)) {
                    if (this.groupManager.isUserInGroup(username, group)) {
                        return true;
                    }
                }
            }

            return false;
        }else {
            return true;
        }
    }

    /**
     * caseId receives the entityId parameter. A link exists when the entity property service
     * returns an SfEntity for this issue, org and record id. A null or empty key or id returns
     * false without a lookup.
     */
    private boolean isIssueKeyLinkedToCase(String issueKey, String caseId, String orgId) {
        if(issueKey!=null && caseId!=null && !issueKey.isEmpty() && !caseId.isEmpty()) {
            SfEntity sfEntity = entityPropertyService.getSfEntity(issueKey, orgId, caseId);
            return (sfEntity!=null);
        }
        return false;
    }

    /**
     * The user is resolved by name through ComponentAccessor. The issue is looked up by its
     * current key, so a key the issue no longer carries gives a null issue and false.
     */
    private boolean validateUserPermission(String username, String issueKey) {
        UserManager userManager = ComponentAccessor.getUserManager();
        ApplicationUser user = userManager.getUserByName(username);
        MutableIssue issue = this.issueManager.getIssueByCurrentKey(issueKey);

        if(issueKey!=null && !issueKey.isEmpty() && issue!=null) {
            return this.permissionManager.hasPermission(Permissions.Permission.BROWSE.getId(), issue, user);
        }else {
            return false;
        }
    }

    /**
     * Recomputes the hash from the instance URL, issue key, entity id, attachment id, raw name,
     * content type and sObjName, then compares it with the token using String.equals. Every one of
     * these values must equal the ones that produced the token. Any exception, including one from
     * a null token, is printed and the method returns false.
     */
    private boolean validateToken(
            String instanceUrl, String issueKey, String entityId, String token, String attachmentId, String contentType, String attachmentName, String sObjName) {
        try {

            if(issueKey!=null && entityId!=null && !issueKey.isEmpty() && !entityId.isEmpty()) {
                String otherToken = this.hashUtils.hashAttachment(instanceUrl, issueKey, entityId, attachmentId, attachmentName, contentType, sObjName);
                return (token.equals(otherToken));
            }else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void buildBadRequestMessage(
            HttpServletResponse httpServletResponse, String message) throws IOException {

        this.buildMessage(httpServletResponse, HttpServletResponse.SC_BAD_REQUEST, message);
    }

    private void buildForbiddenMessage(
            HttpServletResponse httpServletResponse, String message) throws IOException {

        this.buildMessage(httpServletResponse, HttpServletResponse.SC_FORBIDDEN, message);
    }

    /**
     * The message is inserted into the HTML as given. Callers in this class HTML-escape every
     * request value before passing it in.
     */
    private void buildMessage(
            HttpServletResponse httpServletResponse, int code, String message) throws IOException {

        String html = "<html><head><title>Oops, It seems something went wrong</title><content tag='no-page-header'>true</content>" +
                "<meta name='decorator' content='atl.popup'/></head><body><div id='page'><section id='content' role='main'>" +
                "<center><h2>Oops, It seems something went wrong</h2>" +
                "<h3><b>Add-on Message</b></h3>" +
                "<table><tbody><tr><td><b>Warning:</b></td><td>" + message + "</td></tr></tbody></table>" +
                "</center></section></div></body></html>";

        httpServletResponse.setStatus(code);

        writeResponseBodyForHttpServlet(httpServletResponse, html);

    }

    /**
     * The writer is closed after flushing, so nothing more can be written to the response. Each
     * path calls this once and then returns.
     */
    private void writeResponseBodyForHttpServlet(HttpServletResponse httpServletResponse, String html) throws IOException {
        httpServletResponse.getWriter().write(html);
        httpServletResponse.getWriter().flush();
        httpServletResponse.getWriter().close();
    }

}
