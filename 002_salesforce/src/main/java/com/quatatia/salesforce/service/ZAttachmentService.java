/*
 * Pulls files from Salesforce and attaches each one to one or more Jira issues. For each request
 * bean, downloadAttachment first resolves the target issue keys and drops any issue that does not
 * exist or does not accept attachments from the user. It then downloads the blob once and checks
 * its size with isAttachmentSizeValid. Next it writes the bytes to one temp file with
 * byteArrayToTempFile, creates an attachment and a change-history update for each surviving issue,
 * and deletes the file. Failures for a single issue are grouped by message in a map and flattened
 * at the end, while failures for a whole file are added to the result list directly.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentRequestBean;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentTarget;
import com.quatatia.salesforce.rest.util.AttachmentUtils;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.ofbiz.core.util.UtilDateTime;

import webwork.config.Configuration;

public class ZAttachmentService extends ZObject {
    private final AttachmentService attachmentService;
    private final AttachmentManager attachmentManager;
    private final IssueUpdater issueUpdater;
    private IssueManager issueManager;
    private final AttachmentUtils attachmentUtils;
    private final SalesforceResourceService salesforceResourceService;

    public ZAttachmentService(AttachmentService attachmentService, IssueUpdater issueUpdater, IssueManager issueManager, SalesforceResourceService salesforceResourceService) {
        this.attachmentService = attachmentService;
        this.issueUpdater = issueUpdater;
        this.issueManager = issueManager;
        this.salesforceResourceService = salesforceResourceService;
        this.attachmentUtils = new AttachmentUtils();
        // The attachment manager is taken from ComponentAccessor when the service is built, not
        // passed in, so the Jira component registry must be reachable at construction time.
        this.attachmentManager = ComponentAccessor.getAttachmentManager();
    }

    /**
     * Returns null for an empty buffer and otherwise returns a new temp file holding all the
     * bytes, which the caller must delete. IO failures are rethrown as DataAccessException, so
     * callers see them as unchecked exceptions.
     */
    private File byteArrayToTempFile(byte[] buffer) {
        if (buffer.length > 0) {
            FileOutputStream destFile = null;
            try {
                File tempFile = File.createTempFile("jira-soap", "tmp");
                destFile = new FileOutputStream(tempFile);
                DataOutputStream fstream = new DataOutputStream(destFile);
                fstream.write(buffer, 0, buffer.length);
                fstream.flush();

                return tempFile;
            } catch (IOException e) {
                throw new DataAccessException("Unable to write to temp file for SOAP", e);
            } finally {
                if (destFile != null) {
                    try {
                        // Only the underlying FileOutputStream is closed; the DataOutputStream was
                        // already flushed, so nothing is left in it.
                        destFile.close();
                    } catch (IOException e) {
                        throw new DataAccessException("Unable to close file for SOAP", e);
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns readable messages for every problem and never throws for a single bad attachment,
     * because each request bean's failures are caught inside the loop.
     */
    public List<String> downloadAttachment(ZSfContext zSfContext, ApplicationUser user, List<ZPullAttachmentRequestBean> attachments) {
        // Caches issue lookups across all request beans, including null results, so an unknown key
        // is looked up only once per call.
        Map<String, Issue> mapIssues = new HashMap<>();
        List<String> messages = new ArrayList<String>();
        // Maps an error text to the attachment names that hit it, so one issue failing for many
        // files gives one combined message.
        Map<String,List<String>> messagesMap = new HashMap<String,List<String>>();
        JiraServiceContextImpl impl = new JiraServiceContextImpl(user);
        List<Issue> finalIssues = new LinkedList<>();
        for (ZPullAttachmentRequestBean attachment : attachments) {
            // A fresh request object per attachment, so the finally block releases exactly the
            // connection this download used.
            HttpGet httpGet = new HttpGet();
            try {
                // finalIssues is reused, so it is cleared to keep issues from the previous request
                // bean out of this one.
                finalIssues.clear();
                for (ZPullAttachmentTarget target : attachment.getTargets()) {
                    String issueKey = target.getKey();
                    if (!mapIssues.containsKey(issueKey)) {
                        mapIssues.put(issueKey, issueManager.getIssueObject(issueKey));
                    }

                    Issue issue = mapIssues.get(issueKey);
                    if (issue == null) {
                        String msg = "Issue doesn't exist: " + issueKey;
                        if ( !messagesMap.containsKey(msg) ){
                            messagesMap.put(msg, new LinkedList<String>());
                        }
                        messagesMap.get(msg).add(attachment.getName());
                        getLogger().warn(msg);
                        continue;
                    }

                    if (!attachmentService.canCreateAttachments(impl, issue)) {
                        String msg = "User " + user.getName()+" can't add attachments to issue: " + issue.getKey();
                        if ( !messagesMap.containsKey(msg) ){
                            messagesMap.put(msg, new LinkedList<String>());
                        }
                        messagesMap.get(msg).add(attachment.getName());
                        getLogger().warn(msg);
                        continue;
                    }

                    finalIssues.add(issue);
                }

                // Salesforce is contacted only if at least one target is usable; otherwise the
                // only output is the messages already queued per issue.
                if (finalIssues.size() > 0) {
                    String blobPath = attachmentUtils.composeBlobpath(attachment.getsObjectName(), attachment.getId());
                    InputStream attachmentContent = salesforceResourceService.pullSalesforceFile(zSfContext, httpGet, blobPath);
                    if (attachmentContent != null) {
                        List<String> changedIssues = new ArrayList<>();
                        byte[] attachmentStream = IOUtils.toByteArray(attachmentContent);
                        // An oversized file is skipped for all its targets; the continue still
                        // runs the finally block that releases the connection.
                        if (!isAttachmentSizeValid(attachmentStream)) {
                            String message = "File " + attachment.getName() + " exceeds maximum size limit set by Jira administrator";
                            messages.add(message);
                            continue;
                        }
                        String fileName = attachment.getName();
                        // contentType only appears in debug logging; every attachment is created
                        // as application/octet-stream.
                        String contentType = attachment.getContentType();

                        // One temp file serves every issue: with copySourceFile(true) Jira copies
                        // the source, so the file is still there for the next issue and for the
                        // delete below.
                        File tempFile = byteArrayToTempFile(attachmentStream);
                        for (Issue issue : finalIssues) {
                            List<ChangeItemBean> changeItemBeans = new ArrayList<ChangeItemBean>();
                            try {
                                Map<String, Object> attachmentProperties = Maps.newHashMap();

                                CreateAttachmentParamsBean.Builder builder = new CreateAttachmentParamsBean.Builder();
                                builder.file(tempFile).filename(fileName).contentType("application/octet-stream")
                                        .author(user).issue(issue).zip(false).thumbnailable(null)
                                        .attachmentProperties(attachmentProperties).createdTime(UtilDateTime.nowTimestamp()).copySourceFile(true);
                                CreateAttachmentParamsBean createAttachmentBean = builder.build();
                                // createAttachment returns the change item for the history entry,
                                // so this list holds at most one element.
                                changeItemBeans.add(attachmentManager.createAttachment(createAttachmentBean));

                                if (getLogger().isDebugEnabled()) {
                                    getLogger().debug("Adding attachment: " + fileName + ". ContentType: " + contentType + " to Issue: " + issue.getKey());
                                }
                            } catch (Exception e) {
                                String msg = "Unable to attach file to issue " + issue.getKey();
                                if ( !messagesMap.containsKey(msg) ){
                                    messagesMap.put(msg, new LinkedList<String>());
                                }
                                messagesMap.get(msg).add(attachment.getName());
                                getLogger().warn(msg, e);
                            }

                            // History is written only when the attachment was created. A failure
                            // here is logged but not added to the messages returned to the caller.
                            if (!changeItemBeans.isEmpty()) {
                                try {
                                    IssueUpdateBean issueUpdateBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, user);
                                    issueUpdateBean.setChangeItems(changeItemBeans);
                                    issueUpdateBean.setDispatchEvent(true);
                                    issueUpdater.doUpdate(issueUpdateBean, true);
                                    changedIssues.add(issue.getKey());
                                } catch (Exception e) {
                                    String message = "WARNING: Unable to update issues change history for attached file " + attachment.getName();
                                    getLogger().warn(message, e);
                                }
                            }
                        }
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    } else {
                        String message = "Cannot retrieve file " + attachment.getName() + " from Salesforce.";
                        messages.add(message);
                    }
                }
            } catch (IOException ioe) {
                getLogger().error(ioe.getMessage());
                String message = "Cannot read file " + attachment.getName();
                messages.add(message);
            } catch (SfResponseErrorException se) {
                getLogger().error(se.getMessage());
                messages.add(se.getMessage());
            } catch (Exception e) {
                getLogger().error(e.getMessage());
                String message = "Cannot pull file " + attachment.getName() + " from Salesforce.";
                messages.add(message);
            } finally {
                httpGet.releaseConnection();
            }
        }
        // Example: the key "Issue doesn't exist: ABC-1" with the names a.pdf and b.txt becomes
        // "Error sending file(s): a.pdf, b.txt : Issue doesn't exist: ABC-1". The substring strips
        // the trailing ", ", and each list has at least one name. The order of these messages
        // follows HashMap iteration and is not fixed.
        for (String currMsg: messagesMap.keySet()){
            String headMsg = "Error sending file(s): ";
            for (String attachName: messagesMap.get(currMsg)){
                headMsg += attachName + ", ";
            }
            headMsg = headMsg.substring(0, headMsg.length() - 2);
            headMsg += " : " + currMsg;
            messages.add(headMsg);
        }
        return messages;
    }

    /**
     * Reads webwork.multipart.maxSize on every call. If the setting is missing or not numeric, the
     * limit stays 0, which means no limit. With a limit of 1000, a 1000-byte file passes and a
     * 1001-byte file fails.
     */
    private boolean isAttachmentSizeValid(byte[] attachmentStream) {
        boolean validSizeAttachment = true;

        long fileSize = attachmentStream.length;
        long maxSizeLimit = 0L;

        try {
            maxSizeLimit = Long.valueOf(Configuration.getString("webwork.multipart.maxSize"));
        } catch (Exception e) {
            getLogger().warn("Failed to retrieve maximum size limit attachment setting", e);
        }

        if (maxSizeLimit != 0L) {
            if (fileSize > maxSizeLimit) {
                validSizeAttachment = false;
            }
        }

        return validSizeAttachment;
    }
}
