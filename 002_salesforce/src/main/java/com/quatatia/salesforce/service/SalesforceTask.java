/*
 * Runs one Salesforce-related job on a worker thread: the event type chooses which service to
 * call, and the varargs params carry that job's arguments by position. A caller creates the task
 * with its type and arguments, submits it, and then hands it its Future through setFuture. call
 * blocks on a one-count latch until that happens, so setFuture must follow submission. Inside call
 * the task restores the logging context captured at construction, checks the shared cancel flag of
 * ZSalesforceAsyncService, dispatches on the type, and records a failure activity if a
 * comment-related job throws. Jira thread-local setup and teardown bracket the run.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityService.SfActivityType;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.slf4j.MDC;

public class SalesforceTask implements Callable<String> {

	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Set through setFuture, which also releases the latch, and cancelled in call's finally block
	 * once the work ends.
	 */
	private Future<String> future;
    /**
     * A count of one, so a single countDown in setFuture lets call proceed.
     */
    private final CountDownLatch countDownLatch;
    private final ZSalesforceAsyncService asyncService;
    /**
     * Only the second constructor sets this, so the NOTIFY_* branches need a task built with that
     * constructor.
     */
    private ProjectNotifierService projectNotifierService;
    private final ZAttachmentService attachmentService;
    private final ZSfActivityService zSfActivityService;
    /**
     * Only the first constructor sets these two, so the comment, post and attachment-pull branches
     * need a task built with it.
     */
    private ZCommentService zCommentService;
    private SalesforceResourceService salesforceResourceService;

    private final EventType type;
    /**
     * Positional arguments whose layout depends on type. Each branch casts them to the types it
     * expects, so a wrong order shows up as a ClassCastException inside call.
     */
    private final Object[] params;
    private final ApplicationUser user;

    public enum EventType {
		ADD_COMMENT,
		UPDATE_COMMENT,
		ADD_ATTACHMENT,
		ADD_POST,
        UPDATE_CASES_FROM_ISSUE,
        NOTIFY_ISSUE_EVENTS,
        PULL_ATTACHMENTS,
        LINK_TO_CASE,
        LINK_TO_MULTI_CASE,
        POST_ACTIVITY,
        NOTIFY_FIX_VERSION_RENAME,
        NOTIFY_AFFECTS_VERSION_RENAME,
        NOTIFY_COMPONENT_RENAME,
        NOTIFY_PROJECT_KEY_CHANGE,
        NOTIFY_PROJECT_ISSUES_SYNC,
        NOTIFY_PROJECT_DELETED
	}

    /**
     * The field initializer runs on the constructing thread, so it captures the submitter's
     * logging context for reuse on the worker thread. It may be null when that thread has no
     * context.
     */
    private final Map<String, String> mdcContext = MDC.getCopyOfContextMap();
    private final JiraThreadLocalUtil jiraThreadLocalUtil;

	public SalesforceTask(JiraThreadLocalUtil jiraThreadLocalUtil, ZSalesforceAsyncService asyncService, EventType type, ApplicationUser user,
                          ZAttachmentService attachmentService, ZSfActivityService zSfActivityService,
                          ZCommentService zCommentService, SalesforceResourceService salesforceResourceService, Object... params) {
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
        this.user = user;
        this.asyncService = asyncService;
		this.attachmentService = attachmentService;
        this.zSfActivityService = zSfActivityService;
        this.zCommentService = zCommentService;
        this.salesforceResourceService = salesforceResourceService;
        this.countDownLatch = new CountDownLatch(1);
        this.type = type;
        this.params = params;
    }

    public SalesforceTask(JiraThreadLocalUtil jiraThreadLocalUtil, ZSalesforceAsyncService asyncService,
                          ProjectNotifierService projectNotifierService, EventType type, ApplicationUser user,
                          ZAttachmentService attachmentService, ZSfActivityService zSfActivityService,
                           Object... params) {
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
        this.user = user;
        this.asyncService = asyncService;
        this.projectNotifierService = projectNotifierService;
        this.attachmentService = attachmentService;
        this.zSfActivityService = zSfActivityService;
        this.countDownLatch = new CountDownLatch(1);
        this.type = type;
        this.params = params;
    }

    @Override
    public String call() throws Exception {
        // Paired with postCall in the finally block below, which runs however the dispatch ends.
        jiraThreadLocalUtil.preCall();

        try
        {
            if (mdcContext != null)
                MDC.setContextMap(mdcContext);

            logger.debug("Waiting to start Salesforce Async Task");
            // Blocks until setFuture is called. Without that call the worker thread waits forever.
            countDownLatch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            logger.debug("Starting call to salesforce: " + Arrays.toString(params) + " -> " + type);
            // The cancel flag is checked once, before any work starts, and a cancelled task
            // returns an empty string without dispatching.
            if (asyncService.getCancel().get()) {
                logger.debug("Task was cancelled");
                return "";
            }

            logger.debug("Executing REST client to salesforce with params: " + Arrays.deepToString(params));

            // Event types with no case below, such as ADD_ATTACHMENT, fall through the switch and
            // do nothing.
            switch (type) {
                case ADD_COMMENT:

                    if (params != null && params.length > 0) {
                        zCommentService.sendComment((Comment) params[0]);
                    }
                    break;
                case UPDATE_COMMENT:

                    if (params != null && params.length > 0) {
                        zCommentService.sendComment((Comment) params[0]);
                    }
                    break;

                case ADD_POST:
                    // This branch needs exactly five arguments: post body, title and web URL as
                    // strings, then the ZSfContext and the set of Salesforce entity ids. Any other
                    // count does nothing.
                    if (params != null && params.length == 5) {
                        ZSfContext zSfContext = (ZSfContext) params[3];
                        Set<String> sfEntityIds = (Set<String>) params[4];

                        for (String sfEntityId : sfEntityIds) {
                            // Each entity is posted to separately, so one failure is logged and
                            // the remaining entities are still tried.
                            try {
                                salesforceResourceService.postIssueEventToFeed(zSfContext, sfEntityId, (String) params[0], (String) params[1], (String) params[2]);
                            } catch (Exception exception) {
                                logger.error("Error adding post to entity="+ sfEntityId +" from Salesforce with orgId=" + zSfContext.getOrgId(), exception);
                            }
                        }
                    }
                    break;

                case PULL_ATTACHMENTS:
                    if (params != null && params.length > 0) {
                        // The layout is the Salesforce user, the entity id, the attachment list
                        // and then the ZSfContext. The guard checks only that the array is
                        // non-empty, yet the code reads index 3.
                        ZSfContext zSfContext = (ZSfContext) params[3];
                        List<String> messages = attachmentService.downloadAttachment(zSfContext,
                                user, (List) params[2]);

                        // Messages from the download are posted back to the same entity in
                        // Salesforce on behalf of the user in params[0].
                        if (!messages.isEmpty()) {
                            salesforceResourceService.postOperationMessages(zSfContext, messages,
                                    (String) params[1], (String) params[0]);
                        }
                    }
                    break;
                case LINK_TO_CASE:
                    if (params != null && params.length > 0) {
                        zCommentService.linkToCase((Comment) params[0], user);
                    }
                    break;
                case LINK_TO_MULTI_CASE:
                    if (params != null && params.length > 0) {
                        Comment comment = (Comment) params[0];
                        zCommentService.linkToMultiCase(comment);
                    }
                    break;
                case POST_ACTIVITY:
                    if (params != null && params.length > 0) {
                        // The activity comes first and the context second, the reverse of the
                        // NOTIFY_* branches, which take the context first.
                        zSfActivityService.postActivity((ZSfContext) params[1], (ZSfActivityServiceImpl.SfActivity) params[0]);
                    }
                    break;
                case NOTIFY_FIX_VERSION_RENAME:
                    if (params != null && params.length > 0) {
                        projectNotifierService.processFixVersionRename((ZSfContext) params[0], (Version) params[1]);
                    }
                    break;
                case NOTIFY_AFFECTS_VERSION_RENAME:
                    if (params != null && params.length > 0) {
                        projectNotifierService.processAffectsVersionRename((ZSfContext) params[0], (Version) params[1]);
                    }
                    break;
                case NOTIFY_COMPONENT_RENAME:
                    if (params != null && params.length > 0) {
                        projectNotifierService.processComponentRename((ZSfContext) params[0], (ProjectComponent) params[1]);
                    }
                    break;
                case NOTIFY_PROJECT_KEY_CHANGE:
                    if (params != null && params.length > 0) {
                        // Two Project arguments are passed through in order, together with the
                        // async service itself.
                        projectNotifierService.processProjectKeyChange((Project) params[0], (Project) params[1], asyncService);
                    }
                    break;
                case NOTIFY_PROJECT_ISSUES_SYNC:
                    if (params !=null && params.length > 0) {
                        projectNotifierService.processProjectIssuesSync((Long) params[0]);
                    }
                    break;
                case NOTIFY_PROJECT_DELETED:
                    if (params !=null && params.length > 0) {
                        projectNotifierService.processProjectDelete((ZSfContext) params[0], (Project) params[1]);
                    }
                    break;
            }
        } catch (Exception e) {
            handlerAsyncTaskErrorOnCommentsOperation(e);
            logger.warn("Unexpected exception in salesforce task",e);
        }
        finally {
            if (future!=null) {
                // Cancels the future that setFuture supplied once the work is over, whatever the
                // outcome. A null future is skipped.
                future.cancel(true);
            }
            // Clears the logging context so the pooled thread does not carry this task's values
            // into the next job.
            MDC.clear();
            jiraThreadLocalUtil.postCall(logger);
        }

        return "";
    }

    public Future<String> getFuture() {
        return future;
    }

    /**
     * Must be called once after submission, since it is the only place the latch is counted down.
     */
    public void setFuture(Future<String> future) {
        this.future = future;
        countDownLatch.countDown();
    }

    /**
     * Maps the four comment-related event types to a failure activity and a message, and ignores
     * all other types. For example, UPDATE_COMMENT failing with "timeout" posts
     * ISSUE_EDIT_COMMENT_FAILURE with "Async task to send comment to Salesforce failed to execute.
     * timeout", while ADD_COMMENT keeps the default values.
     */
    private void handlerAsyncTaskErrorOnCommentsOperation(Exception e) {
	    if (type.equals(EventType.ADD_COMMENT)||type.equals(EventType.UPDATE_COMMENT)
                || type.equals(EventType.LINK_TO_CASE) || type.equals(EventType.LINK_TO_MULTI_CASE)) {
	        // All four types handled here put the Comment in params[0].
	        Comment comment = (Comment) params[0];
	        String message = "Async task to send comment to Salesforce failed to execute. ";
	        SfActivityType activityType = SfActivityType.ISSUE_ADD_COMMENT_FAILURE;

	        if (type.equals(EventType.UPDATE_COMMENT)) {
                activityType = SfActivityType.ISSUE_EDIT_COMMENT_FAILURE;
            } else if (type.equals(EventType.LINK_TO_CASE)) {
                message = "Async task to post feed for linking issue failed to submit. ";
                activityType = SfActivityType.ISSUE_LINK_TO_CASE_FAILURE;
            } else if (type.equals(EventType.LINK_TO_MULTI_CASE)) {
                message = "Async task to link multiple cases from issue comment failed to submit. ";
                activityType = SfActivityType.ISSUE_LINK_TO_MULTI_CASE_FAILURE;
            }

	        try {
                if (e.getMessage() != null)
                    message += e.getMessage();

                // A failure while recording the activity is only logged, so it never hides the
                // original exception handled in call.
                zCommentService.postFailureActivity(comment, activityType, message);
            } catch (Exception ex) {
                logger.warn("Could not post issue activity after failed salesforce comment", ex);
            }
        }
    }
}
