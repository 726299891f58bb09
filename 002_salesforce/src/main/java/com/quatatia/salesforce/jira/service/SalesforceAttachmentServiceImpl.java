/*
 * Compares a Jira issue's attachments with those already on a Salesforce record, and sends
 * attachments to Salesforce. getAttachmentSyncInfo validates its inputs and loads the issue and
 * the org's context. It then reads the ZC_UPLOAD_AS_SALESFORCE_FILE setting, which picks both the
 * Salesforce list to fetch and the parser that turns it into a map keyed by name for matching.
 * addSalesforceAttachment takes the same kind of flag from its caller and chooses between the
 * classic attachment path and the file path. Both paths post an activity entry once the upload
 * counts as sent.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.beans.ZSyncAttachmentBean;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class SalesforceAttachmentServiceImpl implements SalesforceAttachmentService {

	private final Logger logger = Logger.getLogger(getClass());

	private final JiraAuthenticationContext authContext;
	private final JiraUtils jiraUtils;
	private final SalesforceJiraSettingsService salesforceJiraSettingsService;
	private final ZSfContextService zSfContextService;
	private final SalesforceResourceService salesforceResourceService;
	private final InputValidator issueKeyInputValidator;
	private final InputValidator objectIdInputValidator;
	private final InputValidator objectNameInputValidator;
	private final ZSfActivityService zSfActivityService;

	public SalesforceAttachmentServiceImpl(JiraAuthenticationContext authContext, JiraUtils jiraUtils,
			SalesforceJiraSettingsService salesforceJiraSettingsService, ZSfContextService zSfContextService,
			SalesforceResourceService salesforceResourceService, ZSfActivityService zSfActivityService) {
		this.authContext = authContext;
		this.jiraUtils = jiraUtils;
		this.salesforceJiraSettingsService = salesforceJiraSettingsService;
		this.zSfContextService = zSfContextService;
		this.salesforceResourceService = salesforceResourceService;
		this.zSfActivityService = zSfActivityService;
		// The validators are built here rather than injected. A false result from any of them
		// becomes a 400 response before any Jira or Salesforce lookup runs.
		this.issueKeyInputValidator = new IssueKeyInputValidator();
		this.objectIdInputValidator = new ObjectIdInputValidator();
		this.objectNameInputValidator = new ObjectNameInputValidator();
	}

	/**
	 * Builds one bean per Jira attachment, in the issue's order. Salesforce id and size are filled
	 * only when a Salesforce entry has the same file name. orgId is not validated and goes
	 * straight to the context lookup.
	 */
	@Override
	public List<ZSyncAttachmentBean> getAttachmentSyncInfo(String issueKey, String entityId, String concept,
			String orgId) throws Exception {
		if (!this.issueKeyInputValidator.validate(issueKey))
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Issue Key" });
		if (!this.objectIdInputValidator.validate(entityId))
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Entity Id" });
		if (!this.objectNameInputValidator.validate(concept))
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Object Name" });
		ApplicationUser user = this.authContext.getLoggedInUser();
		Issue issue = this.jiraUtils.getIssue(user, issueKey);
		List<ZSyncAttachmentBean> attachments = new ArrayList<>();
		ZSfContext zSfContext = this.zSfContextService.getSfContextByOrgId(orgId);
		// The stored setting decides whether the Salesforce side is read from the record's Files
		// or from its classic attachments.
		boolean uploadAsSalesforceFile = this.salesforceJiraSettingsService.getBooleanProperty(zSfContext,
				"ZC_UPLOAD_AS_SALESFORCE_FILE");
		Map<String, Map<String, Object>> sfAttachments = getSalesforceAttachmentList(zSfContext, concept, entityId,
				uploadAsSalesforceFile);
		for (Attachment attach : issue.getAttachments()) {
			ZSyncAttachmentBean attachmentBean = new ZSyncAttachmentBean();
			attachmentBean.setFileName(attach.getFilename());
			// Sizes become display text, e.g. 2048 bytes gives "2 KB", and the Salesforce size
			// below uses the same format.
			attachmentBean.setJiraSize(FileUtils.byteCountToDisplaySize(attach.getFilesize()));
			attachmentBean.setJiraId(Long.toString(attach.getId().longValue()));
			// Matching is by exact, case-sensitive file name. A Jira file with no match leaves the
			// Salesforce fields of the bean unset.
			if (sfAttachments.containsKey(attach.getFilename())) {
				Map<String, Object> sfAttach = sfAttachments.get(attach.getFilename());
				attachmentBean.setSalesforceId(String.valueOf(sfAttach.get("Id")));
				// Both parsers store BodyLength as an Integer, so this cast holds for either list
				// kind.
				attachmentBean.setSalesforceSize(FileUtils
						.byteCountToDisplaySize(new Long(((Integer) sfAttach.get("BodyLength")).intValue())));
				// The flag shows that Salesforce holds more than one entry with this name; the id
				// and size shown are those of the last one parsed.
				if (sfAttach.containsKey("multiple"))
					attachmentBean.setMultipleSFAttachments(true);
			}
			attachments.add(attachmentBean);
		}
		return attachments;
	}

	/**
	 * The flag comes from the caller, not from stored settings. Only the classic path needs the
	 * logged-in user.
	 */
	@Override
	public boolean addSalesforceAttachment(ZSfContext zSfContext, Attachment attachment, String entityId,
			boolean asSalesforceFile) throws Exception {
		if (asSalesforceFile)
			return addAttachmentAsSalesforceFile(zSfContext, attachment, entityId);
		return addAttachment(zSfContext, attachment, entityId, this.authContext.getLoggedInUser());
	}

	/**
	 * Both responses carry their rows under "records". If that key is missing, getJSONArray throws
	 * a JSONException, which propagates to the caller.
	 */
	private Map<String, Map<String, Object>> getSalesforceAttachmentList(ZSfContext zSfContext, String concept,
			String entityId, boolean asSalesforceFile) throws Exception {
		if (asSalesforceFile) {
			JSONObject sfFilesJson = this.salesforceResourceService.getSalesforceFilesList(zSfContext, entityId);
			return parseJsonEntitySalesforceFiles(sfFilesJson.getJSONArray("records"));
		}
		JSONObject sfAttachmentsJson = this.salesforceResourceService.getSFAttachmentsList(zSfContext, concept,
				entityId);
		return parseJsonCaseAttachments(sfAttachmentsJson.getJSONArray("records"));
	}

	/**
	 * Reads only the first record and walks its nested Attachments.records list. If any level is
	 * missing, the result is an empty map, so every Jira attachment then shows as absent from
	 * Salesforce.
	 */
	private Map<String, Map<String, Object>> parseJsonCaseAttachments(JSONArray records) throws JSONException {
		Map<String, Map<String, Object>> sfAttachmentsMap = new HashMap<>();
		if (records != null && records.length() > 0) {
			JSONObject caseRecord = records.getJSONObject(0);
			if (caseRecord.has("Attachments")) {
				JSONObject attachments = caseRecord.optJSONObject("Attachments");
				if (attachments != null && attachments.has("records")) {
					JSONArray attachmentRecords = attachments.getJSONArray("records");
					for (int i = 0; i < attachmentRecords.length(); i++) {
						JSONObject sfAttach = attachmentRecords.getJSONObject(i);
						Map<String, Object> attach = new HashMap<>();
						attach.put("Id", sfAttach.getString("Id"));
						attach.put("Name", sfAttach.getString("Name"));
						attach.put("BodyLength", Integer.valueOf(sfAttach.getInt("BodyLength")));
						// On a repeated name, the new entry gets "multiple" and replaces the old
						// one. E.g. two "log.txt" rows with ids A then B leave B, flagged.
						if (sfAttachmentsMap.containsKey(sfAttach.getString("Name")))
							attach.put("multiple", Boolean.valueOf(true));
						sfAttachmentsMap.put(sfAttach.getString("Name"), attach);
					}
				}
			}
		}
		return sfAttachmentsMap;
	}

	/**
	 * Each row carries its document under ContentDocument. The key is rebuilt as Title + "." +
	 * FileExtension, e.g. "report" and "pdf" give "report.pdf", so it can match a Jira filename.
	 * Repeated names are handled as in the classic parser.
	 */
	private Map<String, Map<String, Object>> parseJsonEntitySalesforceFiles(JSONArray records) throws JSONException {
		Map<String, Map<String, Object>> salesforceFilesMap = new HashMap<>();
		if (records != null && records.length() > 0)
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				JSONObject contentDocument = record.getJSONObject("ContentDocument");
				Map<String, Object> salesforceFile = new HashMap<>();
				salesforceFile.put("Id", contentDocument.getString("Id"));
				String name = contentDocument.getString("Title") + "."
						+ contentDocument.getString("FileExtension");
				salesforceFile.put("Name", name);
				salesforceFile.put("BodyLength", Integer.valueOf(contentDocument.getInt("ContentSize")));
				if (salesforceFilesMap.containsKey(name))
					salesforceFile.put("multiple", Boolean.valueOf(true));
				salesforceFilesMap.put(name, salesforceFile);
			}
		return salesforceFilesMap;
	}

	private boolean addAttachment(ZSfContext zSfContext, Attachment attachment, String entityId, ApplicationUser user)
			throws Exception {
		JSONObject addAttachmentResponse = this.salesforceResourceService.addSalesforceAttachment(zSfContext,
				attachment, entityId, user);
		// The upload counts as sent only when the response has "success" set to true. Any other
		// response returns false and posts no activity.
		if (addAttachmentResponse.has("success") && addAttachmentResponse.getBoolean("success")) {
			// Posting the activity is best effort: a failure is logged and the method still
			// returns true.
			try {
				this.zSfActivityService.postActivity(zSfContext,
						(new ZSfActivityServiceImpl.SfActivity())
								.sfActivityType(
										ZSfActivityService.SfActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS)
								.issueKey(attachment.getIssue().getKey()));
			} catch (Exception e) {
				this.logger.warn("Could not post issue activity after send attachment", e);
			}
			return true;
		}
		return false;
	}

	/**
	 * No response is checked. If addSalesforceFile returns without throwing, the result is true
	 * whether or not the activity posts, so a failed upload shows only as an exception.
	 */
	private boolean addAttachmentAsSalesforceFile(ZSfContext zSfContext, Attachment attachment, String entityId)
			throws Exception {
		this.salesforceResourceService.addSalesforceFile(zSfContext, attachment, entityId);
		try {
			this.zSfActivityService.postActivity(zSfContext,
					(new ZSfActivityServiceImpl.SfActivity())
							.sfActivityType(
									ZSfActivityService.SfActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS)
							.issueKey(attachment.getIssue().getKey()));
			return true;
		} catch (Exception e) {
			this.logger.warn("Could not post issue activity after send attachment", e);
			return true;
		}
	}
}
