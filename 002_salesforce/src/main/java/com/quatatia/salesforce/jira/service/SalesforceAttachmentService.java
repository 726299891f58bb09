/*
 * Declares attachment sync with Salesforce: reporting sync information for an issue's attachments
 * against a Salesforce record, and adding a Jira attachment to a record, optionally as a file.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.attachment.Attachment;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.beans.ZSyncAttachmentBean;

import java.util.List;

public interface SalesforceAttachmentService {

	public List<ZSyncAttachmentBean> getAttachmentSyncInfo(String issueKey, String entityId, String concept, String orgId) throws Exception;

	public boolean addSalesforceAttachment(ZSfContext zSfContext, Attachment attachment, String entityId, boolean asSalesforceFile) throws Exception;
}
