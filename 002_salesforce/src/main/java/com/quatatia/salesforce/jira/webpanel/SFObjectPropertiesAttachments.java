/*
 * Loads, for one Salesforce record linked to an issue, the sync information of the issue's
 * attachments and whether attachments go to that org as Salesforce files. The request supplies
 * orgId, issueKey, entityId and concept through the setters. doExecute resolves the org context,
 * reads the boolean setting and then asks SalesforceAttachmentService for the list. The view reads
 * the list, the flag, the base URL and any errorMessage through the getters.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceAttachmentService;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.rest.beans.ZSyncAttachmentBean;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.internal.StringUtil;

/**
 * Only GET is accepted, and doDefault does no work, so data is loaded only through doExecute.
 */
@SupportedMethods({ RequestMethod.GET })
public class SFObjectPropertiesAttachments extends JiraWebActionSupport {

	private final Logger logger = Logger.getLogger(this.getClass());

	private final SalesforceJiraSettingsService salesforceJiraSettingsService;
	private final SalesforceAttachmentService salesforceAttachmentService;
	private final ZSfContextService zSfContextService;
	private String value;
	private String entityId;
	private String concept;
	private String issueKey;
	// Taken once from JiraBaseUrls in the constructor; the setter can replace it.
	private String baseUrl;
	private String orgId;
	// Stays false, as zSyncAttachments stays null, when orgId is blank or loading fails before the
	// value is set.
	private boolean attachmentsAsSalesforceFiles;
	private List<ZSyncAttachmentBean> zSyncAttachments;
	private String errorMessage;

	public SFObjectPropertiesAttachments(SalesforceJiraSettingsService salesforceJiraSettingsService, SalesforceAttachmentService salesforceAttachmentService,
			ZSfContextService zSfContextService, JiraBaseUrls jiraBaseUrls) {
		this.salesforceJiraSettingsService = salesforceJiraSettingsService;
		this.salesforceAttachmentService = salesforceAttachmentService;
		this.zSfContextService = zSfContextService;
		this.baseUrl = jiraBaseUrls.baseUrl();
	}

	@Override
	public String doDefault() {
		return "success";
	}

	protected String doExecute() throws Exception {

		// A blank orgId skips loading entirely and returns "success" with no list and no error
		// message.
		if( !StringUtil.isBlank(orgId) ) {
			try {

				ZSfContext zSfContext = this.zSfContextService.getSfContextByOrgId(orgId);
				// Read before the list is loaded, so if the attachment lookup throws, this flag
				// may already be set while the list stays null.
				this.attachmentsAsSalesforceFiles = this.salesforceJiraSettingsService.getBooleanProperty(zSfContext, "ZC_UPLOAD_AS_SALESFORCE_FILE");
				this.initAttachmentList();
			} catch (Exception exception) {

				final String message = "Failed to load issue attachments. ";
				// Logged only at debug level; the user sees the fixed prefix plus the exception
				// message when that message is not blank.
				logger.debug(message, exception);
				this.errorMessage = message + (StringUtils.isNotBlank(exception.getMessage()) ? exception.getMessage() : "");
			}
		}

		return "success";
	}

	private void initAttachmentList() throws Exception {

		// The four request values are passed to the service as they are; apart from orgId being
		// non-blank, none are checked in this class.
		this.zSyncAttachments = this.salesforceAttachmentService.getAttachmentSyncInfo(this.issueKey, this.entityId, this.concept, this.orgId);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public boolean isAttachmentsAsSalesforceFiles() {

		return attachmentsAsSalesforceFiles;
	}

	public void setAttachmentsAsSalesforceFiles(boolean attachmentsAsSalesforceFiles) {

		this.attachmentsAsSalesforceFiles = attachmentsAsSalesforceFiles;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public List<ZSyncAttachmentBean> getzSyncAttachments() {
		return zSyncAttachments;
	}

	public void setzSyncAttachments(List<ZSyncAttachmentBean> zSyncAttachments) {
		this.zSyncAttachments = zSyncAttachments;
	}

	public String getOrgId() {
		return this.orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getErrorMessage(){
		return this.errorMessage;
	}
}
