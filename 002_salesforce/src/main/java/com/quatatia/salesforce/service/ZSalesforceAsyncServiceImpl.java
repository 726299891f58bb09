/*
 * Runs Salesforce-related work off the calling thread, using two pools built in the constructor. A
 * fixed pool of five workers behind an ExecutorCompletionService handles immediate SalesforceTask
 * events, and a four-thread scheduled pool handles the bulk entity-property jobs and the delayed
 * project sync. Each request method captures what its task needs on the caller's thread, such as
 * the logged-in user, wraps the task with the SAL thread-local delegate factory, submits it, and
 * for SalesforceTask hands the resulting Future back to the task. A dedicated poller thread
 * removes finished futures from the completion queue until the shared cancel flag is set. Stopping
 * goes through cancel() or shutdownNow(); both set that flag before shutting the pools down, and
 * shutdownNow() also waits for the poller and both pools.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.ZCRelationshipService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationService;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;
import com.quatatia.salesforce.job.AosToEntityPropertiesMigrator;
import com.quatatia.salesforce.job.EntityPropertyBulkImporterRefresher;
import com.quatatia.salesforce.job.EntityPropertyBulkRemover;
import com.quatatia.salesforce.job.EntityPropertyBulkUpdater;
import com.quatatia.salesforce.job.EntityPropertyRemover;
import com.quatatia.salesforce.job.EntityPropertySingleRefresher;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentRequestBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyUpsertBean;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;
import com.quatatia.salesforce.service.exception.ZSalesforceAsyncServiceException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * One instance owns both pools and the poller thread for its whole lifetime, so constructing it
 * starts threads, and they are only released through cancel() or shutdownNow().
 */
public class ZSalesforceAsyncServiceImpl implements ZSalesforceAsyncService
{

    /**
     * Used both from caller threads and from the anonymous poller thread, which reaches it through
     * the enclosing instance.
     */
    private final Logger logger = Logger.getLogger(this.getClass());

    /**
     * App props service.
     */
    private final ZAppProperties zAppProperties;

    /**
     * Thread Pool Executor Completion Service.
     */
    private final ExecutorCompletionService<String> executorCompletitionService;

    /**
     * Shedule executor Service.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Set when the service is being stopped.
     */
    private final AtomicBoolean cancel = new AtomicBoolean( false);

    /**
     * Notifier service.
     */
    private final ProjectNotifierService projectNotifierService;


    /**
     * Fixed pool of five workers that runs every task submitted through the completion service; it
     * is kept as a ThreadPoolExecutor so cancel() and shutdownNow() can stop it directly, since
     * ExecutorCompletionService itself has no shutdown.
     */
    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Authentication context.
     */
    private final JiraAuthenticationContext authContext;

    /**
     * Created and started by initThread(); shutdownNow() interrupts and joins it if it is still
     * alive.
     */
    private Thread salesforceTaskPollerThread;

    /**
     * Attachment service.
     */
    private final ZAttachmentService attachmentService;

    /**
     * Thread local delegate factory.
     */
    private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;

    /**
     * Activity service.
     */
    private final ZSfActivityService zSfActivityService;

    /**
     * Comment service.
     */
    private final ZCommentService zCommentService;

    /**
     * Salesforce resource service.
     */
    private final SalesforceResourceService salesforceResourceService;

    /**
     * Issue entity properties service.
     */
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;

    /**
     * Jira entity properties service.
     */
    private final ZJiraEntityPropertyService zJiraEntityPropertyService;

    /**
     * Issue manager.
     */
    private final IssueManager issueManager;

    /**
     * Salesforce context service.
     */
    private final ZSfContextService zSfContextService;

    /**
     * Salesforce metadata service.
     */
    private final SalesforceMetadataService salesforceMetadataService;

    /**
     * Shared process service.
     */
    private final ZSharedProcessService zSharedProcessService;

    /**
     * Salesforce Jira mail service.
     */
    private final SalesforceJiraMailService salesforceJiraMailService;

    /**
     * Salesforce relationship service.
     */
    private final ZCRelationshipService zcRelationshipService;

    /**
     * Data migration service.
     */
    private final ZSalesforceDataMigrationService zSalesforceDataMigrationService;

    /**
     * Issue Salesforce service.
     */
    private final IssueSalesforceService issueSalesforceService;

    /**
     * Salesforce entity service.
     */
    private final SalesforceEntityService salesforceEntityService;

    /**
     * Index properties service.
     */
    private final ZIndexPropertiesService zIndexPropertiesService;

    /**
     * Salesforce object entity service.
     */
    private final SalesforceObjectEntityService salesforceObjectEntityService;

    /**
     * Jira Thread Local Util.
     */
    private final JiraThreadLocalUtil jiraThreadLocalUtil;

    /**
     * Public constructor.
     * 
     * @param zAppProperties
     *            app properties service
     * @param projectNotifierService
     *            project notifier service
     * @param attachmentService
     *            attachment service
     * @param jiraThreadLocalUtil
     *            jira thread local util
     */
    public ZSalesforceAsyncServiceImpl(final ZAppProperties zAppProperties,
                                       final ProjectNotifierService projectNotifierService,
                                       final JiraAuthenticationContext authenticationContext,
                                       final ZAttachmentService attachmentService,
                                       final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                                       final ZSfActivityService zSfActivityService,
                                       final ZCommentService zCommentService,
                                       final SalesforceResourceService salesforceResourceService,
                                       final ZIssueEntityPropertyService zIssueEntityPropertyService,
                                       final ZJiraEntityPropertyService zJiraEntityPropertyService,
                                       final IssueManager issueManager,
                                       final ZSfContextService zSfContextService,
                                       final SalesforceMetadataService salesforceMetadataService,
                                       final ZSharedProcessService zSharedProcessService,
                                       final SalesforceJiraMailService salesforceJiraMailService,
                                       final ZCRelationshipService zcRelationshipService,
                                       final ZSalesforceDataMigrationService zSalesforceDataMigrationService,
                                       final IssueSalesforceService issueSalesforceService,
                                       final SalesforceEntityService salesforceEntityService,
                                       final ZIndexPropertiesService zIndexPropertiesService,
                                       final SalesforceObjectEntityService salesforceObjectEntityService,
                                       final JiraThreadLocalUtil jiraThreadLocalUtil)
    {
        // Collaborators are only stored here; most are never called by this class itself and are
        // handed on to the SalesforceTask instances and job objects built by the request methods.
        this.zAppProperties = zAppProperties;
        this.authContext = authenticationContext;
        this.projectNotifierService = projectNotifierService;
        this.attachmentService = attachmentService;
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
        this.zSfActivityService = zSfActivityService;
        this.zCommentService = zCommentService;
        this.salesforceResourceService = salesforceResourceService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        this.zJiraEntityPropertyService = zJiraEntityPropertyService;
        this.issueManager = issueManager;
        this.zSfContextService = zSfContextService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.zSharedProcessService = zSharedProcessService;
        this.salesforceJiraMailService = salesforceJiraMailService;
        this.zcRelationshipService = zcRelationshipService;
        this.zSalesforceDataMigrationService = zSalesforceDataMigrationService;
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceEntityService = salesforceEntityService;
        this.zIndexPropertiesService = zIndexPropertiesService;
        this.salesforceObjectEntityService = salesforceObjectEntityService;
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;

        // Named threads make the workers recognizable in thread dumps and logs, e.g.
        // sf-async-service:thread-0 up to sf-async-service:thread-4 as the pool creates them.
        final ThreadFactory threadFactory =
                new ThreadFactoryBuilder().setNameFormat( "sf-async-service:thread-%d").build();
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds; its work
        // queue is unbounded, so a sixth submission while five tasks run waits in line instead of
        // being rejected.
        this.threadPoolExecutor =
                ( ThreadPoolExecutor) Executors.newFixedThreadPool( 5, threadFactory);

        // Scheduled threads get their own prefix, sf-async-service:sched-thread-0 to
        // sched-thread-3, so their log lines can be told apart from the five workers.
        final ThreadFactory scheduledThreadFactory =
                new ThreadFactoryBuilder().setNameFormat( "sf-async-service:sched-thread-%d").build();
        // Separate four-thread pool for bulk jobs and the delayed project sync, so long imports or
        // migrations do not occupy the workers used for comment, post and notification events.
        this.scheduledExecutorService = Executors.newScheduledThreadPool( 4, scheduledThreadFactory);

        // Completed futures are placed in this queue, which holds at most 200 entries; the poller
        // thread removes them, so the capacity bounds how many finished results can be waiting to
        // be drained at one time.
        final ArrayBlockingQueue<Future<String>> arrayBlockingQueue = new ArrayBlockingQueue<Future<String>>( 200);
        // Binding the completion service to the fixed pool means each submit() below runs on one
        // of the five workers and its Future is queued here once it completes.
        this.executorCompletitionService = new ExecutorCompletionService<String>( threadPoolExecutor, arrayBlockingQueue);

        // The poller is started last because its loop reads the completion service field from the
        // first iteration, so that field has to be assigned before the thread starts.
        initThread();
    }

    /**
     * Starts the thread that drains completed tasks from the completion service.
     */
    public void initThread()
    {
        // Anonymous Thread subclass whose run() loop only drains finished futures and drops them,
        // so results and exceptions of completed tasks are not examined here.
        this.salesforceTaskPollerThread = new Thread( "Salesforce-Task-Poller")
        {
            @Override
            public void run()
            {
                // The flag is checked once per iteration; with the 10 ms poll timeout, a set flag
                // is normally seen within about 10 ms, which lets the 100 ms sleep in
                // shutdownNow() usually end the loop before isAlive() is checked.
                while ( !ZSalesforceAsyncServiceImpl.this.cancel.get())
                {
                    try
                    {
                        // Returns the next completed future, or null after 10 ms; either value is
                        // discarded, and removing entries is what keeps the 200-slot queue from
                        // filling while tasks keep finishing.
                        executorCompletitionService.poll( 10, TimeUnit.MILLISECONDS);
                    }
                    catch ( InterruptedException e)
                    {
                        // An interrupt, such as the one sent by shutdownNow(), is logged and the
                        // loop goes back to the flag check instead of returning; because
                        // shutdownNow() sets the flag before interrupting, the loop then ends.
                        logger.error( e.getLocalizedMessage(), e);
                    }
                }
            }
        };

        // Started from the constructor, so the poller runs from creation until cancel() or
        // shutdownNow() sets the flag.
        this.salesforceTaskPollerThread.start();
        logger.debug( "Starting Salesforce Task Poller");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addComment( final Comment comment)
    {
        // The guard avoids building the message, which calls the comment's toString(), when debug
        // logging is off.
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Adding comment async: " + comment);
        }
        // getLoggedInUser() is read here on the calling thread, so the task carries the user who
        // triggered the event even though it executes on a worker thread; the task also receives a
        // reference to this service.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.ADD_COMMENT,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                comment);
        // The SAL delegate factory wraps the task so the calling thread's thread-local state, such
        // as the Jira request context, is present on the worker thread while the call runs.
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        // Queued on the fixed pool; when it completes, its Future is also added to the completion
        // queue that the poller drains.
        Future<String> future = this.executorCompletitionService.submit( callable);
        // The task is given its own Future only after submission, because the Future does not
        // exist before submit() returns; each SalesforceTask request method in this class keeps
        // this submit-then-setFuture order.
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateComment( final Comment comment)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Update comment async: " + comment);
        }
        // Same flow as addComment; only the event type UPDATE_COMMENT differs, and that value is
        // what the task receives to tell the two requests apart.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.UPDATE_COMMENT,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                comment);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPost( final String post,
                         final String issueKey,
                         final String issueUrl,
                         ZSfContext context,
                         Set<String> sfEntityIds)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Adding post async: " + post + ", issueKey: " + issueKey + ", issueUrl: " + issueUrl
                    + ", sfEntityIds = " + sfEntityIds);
        }
        // Uses the constructor that takes the post text, issue key, URL, context and set of
        // Salesforce entity ids instead of a Comment; nothing is validated here, so null or empty
        // arguments reach the task unchanged.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.ADD_POST,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                post,
                issueKey,
                issueUrl,
                context,
                sfEntityIds);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pullAttachment( final String userEmail,
                                final String caseId,
                                ApplicationUser applicationUser,
                                final List<ZPullAttachmentRequestBean> attachments,
                                ZSfContext zSfContext)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Importing several attachments in async from case = " + caseId);
        }
        // Unlike the other SalesforceTask methods, the user comes from the caller as
        // applicationUser rather than from the authentication context, so the caller decides which
        // user the attachment import runs as.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.PULL_ATTACHMENTS,
                applicationUser,
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                userEmail,
                caseId,
                attachments,
                zSfContext);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyFixVersionRename(ZSfContext zSfContext, Version fixVersion)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying fix Version rename async: " + fixVersion.getName());
        }
        // Notification tasks use the constructor that takes projectNotifierService and the context
        // but no comment or resource service; the version object is passed on exactly as received.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_FIX_VERSION_RENAME,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                zSfContext,
                fixVersion);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyAffectsVersionRename( ZSfContext zSfContext, Version affectVersion)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying Affects Version rename async: " + affectVersion.getName());
        }
        // Same shape as notifyFixVersionRename, with NOTIFY_AFFECTS_VERSION_RENAME as the event
        // type handed to the task.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_AFFECTS_VERSION_RENAME,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                zSfContext,
                affectVersion);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyComponentRename( ZSfContext zSfContext, ProjectComponent projectComponent)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying Project Component rename async: " + projectComponent.getName());
        }
        // Passes the renamed ProjectComponent with NOTIFY_COMPONENT_RENAME; the task receives the
        // same component object the caller gave.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_COMPONENT_RENAME,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                zSfContext,
                projectComponent);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDeleteProject( ZSfContext zSfContext,  Project project)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying Project deleted: " + project.getName());
        }
        // Hands the deleted Project and its context to the task with NOTIFY_PROJECT_DELETED; it
        // runs on the fixed pool like the rename notifications.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_PROJECT_DELETED,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                zSfContext,
                project);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyProjectKeyChange( final Project project, final Project oldProject)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying Project key change async: " + project.getName());
        }
        // The new project comes before the old one, mirroring this method's parameters; no
        // ZSfContext is passed for this event.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_PROJECT_KEY_CHANGE,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                project,
                oldProject);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyProjectIssuesSync( final Long projectId)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Notifying Project issues synchronization async for projectId: " + projectId);
        }
        // Runs the project issue sync right away on the fixed pool; scheduleProjectIssuesSync
        // builds the same task but delays it on the scheduled pool.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_PROJECT_ISSUES_SYNC,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                projectId);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * Builds a bulk import/refresh job from the injected services and runs it on the scheduled
     * pool with no delay, so the caller returns without waiting for the import to finish.
     */
    @Override
    public void scheduleImportRefreshJob( final String orgId, final String sfObject)
            throws ZSalesforceAsyncServiceException
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule Import / Refresh for orgId=" + orgId + ", sfObject=" + sfObject);
        }
        // When no scheduler exists the request fails with ZSalesforceAsyncServiceException rather
        // than dropping the job without notice.
        if ( this.scheduledExecutorService != null)
        {
            EntityPropertyBulkImporterRefresher entityPropertyBulkImporterRefresher =
                    new EntityPropertyBulkImporterRefresher( this.salesforceJiraMailService,
                                                             this.zSharedProcessService,
                                                             this.salesforceResourceService,
                                                             this.salesforceMetadataService,
                                                             this.zSfContextService,
                                                             this.zcRelationshipService,
                                                             this.salesforceObjectEntityService,
                                                             this.zIndexPropertiesService,
                                                             this.zJiraEntityPropertyService);
            // A 0 ms delay means the job starts as soon as one of the four scheduled threads is
            // free; the Runnable is wrapped so the caller's thread-local context is available
            // inside the job, and once scheduled only cancel() or shutdownNow() can stop it.
            this.scheduledExecutorService.schedule( threadLocalDelegateExecutorFactory.createRunnable(
                                                            entityPropertyBulkImporterRefresher),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            throw new ZSalesforceAsyncServiceException( "Cannot schedule import / refresh Job. Scheduler Thread is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scheduleProjectIssuesSync( final Long projectId)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule Project issues synchronization async for projectId: " + projectId);
        }
        // Built exactly like the task in notifyProjectIssuesSync, including the user captured now,
        // so the delayed run still carries the user who asked for it.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                this.projectNotifierService,
                SalesforceTask.EventType.NOTIFY_PROJECT_ISSUES_SYNC,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                projectId);
        // Scheduled on the four-thread pool rather than the completion service, so the poller
        // never receives this future; the delay is read from app properties in minutes, e.g. a
        // setting of 5 starts the sync five minutes after this call.
        Future<String> future =
                this.scheduledExecutorService.schedule( threadLocalDelegateExecutorFactory.createCallable( task),
                                                        this.zAppProperties.getJiraSyncNotificationIntervalDelay(),
                                                        TimeUnit.MINUTES);
        // The ScheduledFuture is handed to the task the same way as for immediate tasks, giving
        // the task its own pending or running handle.
        task.setFuture( future);
    }

    /**
     * Hands orgId and the list of upsert beans to an EntityPropertyBulkUpdater built on the issue
     * entity property service and the issue manager; the job starts immediately on the scheduled
     * pool.
     */
    @Override
    public void scheduleEntityPropertyBulkUpsert( final String orgId,
                                                  final List<ZEntityPropertyUpsertBean> updateEntities)
            throws ZSalesforceAsyncServiceException
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule entity properties bulk upsert.");
        }
        if ( this.scheduledExecutorService != null)
        {
            EntityPropertyBulkUpdater entityPropertyUpdater =
                    new EntityPropertyBulkUpdater( this.zIssueEntityPropertyService,
                                                   this.issueManager,
                                                   orgId,
                                                   updateEntities);
            // Wrapped as a Runnable rather than a Callable because the job yields no result, and
            // its handle is not stored.
            this.scheduledExecutorService.schedule( this.threadLocalDelegateExecutorFactory.createRunnable(
                                                            entityPropertyUpdater),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            throw new ZSalesforceAsyncServiceException( "Cannot schedule entity properties bulk upsert Job. Scheduler Thread is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scheduleEntityPropertyBulkDelete( final String orgId,
                                                  final List<ZEntityPropertyDeleteBean> deleteEntities)
            throws ZSalesforceAsyncServiceException
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule entity properties bulk delete.");
        }
        if ( this.scheduledExecutorService != null)
        {
            // Mirror of the bulk upsert, with the delete beans going to an
            // EntityPropertyBulkRemover; a missing scheduler again raises
            // ZSalesforceAsyncServiceException.
            EntityPropertyBulkRemover entityPropertyBulkRemover =
                    new EntityPropertyBulkRemover( this.zIssueEntityPropertyService,
                                                   this.issueManager,
                                                   orgId,
                                                   deleteEntities);
            this.scheduledExecutorService.schedule( this.threadLocalDelegateExecutorFactory.createRunnable(
                                                            entityPropertyBulkRemover),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            throw new ZSalesforceAsyncServiceException( "Cannot schedule entity properties bulk delete Job. Scheduler Thread is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scheduleAosToEntityPropertiesMigrator( final ZSfContext zSfContext)
            throws ZSalesforceAsyncServiceException
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule Move AO Entities to Properties Task");
        }
        if ( this.scheduledExecutorService != null)
        {
            // The migrator gets the context plus the issue, entity, migration, shared-process,
            // mail and index services and the app properties; running it on the scheduled pool
            // keeps the migration off the five workers.
            AosToEntityPropertiesMigrator aosToEntityPropertiesMigrator =
                    new AosToEntityPropertiesMigrator( zSfContext,
                                                       this.issueSalesforceService,
                                                       this.salesforceEntityService,
                                                       this.zSalesforceDataMigrationService,
                                                       this.zSharedProcessService,
                                                       this.salesforceJiraMailService,
                                                       this.zIndexPropertiesService,
                                                       this.zAppProperties);
            this.scheduledExecutorService.schedule( this.threadLocalDelegateExecutorFactory.createRunnable(
                                                            aosToEntityPropertiesMigrator),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            throw new ZSalesforceAsyncServiceException( "Cannot schedule AOs to entity properties job. Scheduler Thread is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scheduleEntityPropertyRefresh( final String orgId, final String issue, final String createdFromEntityId,
            final Map<String, List<IssueRelatedEntityBean>> refreshEntities)
            throws ZSalesforceAsyncServiceException
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule entity properties refresh for issue=" + issue);
        }
        if ( this.scheduledExecutorService != null)
        {
            // Refresh for one issue: orgId, the issue, the originating entity id and the map of
            // related entities are handed to the job together with the context, entity property,
            // metadata and resource services.
            EntityPropertySingleRefresher entityPropertySingleRefresher =
                    new EntityPropertySingleRefresher( this.zSfContextService,
                                                       this.zIssueEntityPropertyService,
                                                       this.salesforceMetadataService,
                                                       this.salesforceResourceService,
                                                       orgId,
                                                       issue,
                                                       createdFromEntityId,
                                                       refreshEntities);
            this.scheduledExecutorService.schedule( this.threadLocalDelegateExecutorFactory.createRunnable(
                                                            entityPropertySingleRefresher),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            throw new ZSalesforceAsyncServiceException( "Cannot schedule entity properties single delete Job. Scheduler Thread is null");
        }
    }

    /**
     * Unlike the other job-scheduling methods, this one declares no exception; when it cannot
     * schedule, it resets the shared process state and only logs a warning.
     */
    @Override
    public void scheduleEntityPropertiesRemove( final ZSfContext zSfContext, final boolean removeAll)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Schedule entity properties remove.");
        }
        if ( this.scheduledExecutorService != null)
        {
            // The remover receives authContext itself rather than a user captured here, along with
            // the removeAll flag passed through from the caller.
            EntityPropertyRemover entityPropertyRemover =
                    new EntityPropertyRemover( zSfContext,
                                               removeAll,
                                               this.zSharedProcessService,
                                               this.zIssueEntityPropertyService,
                                               this.zJiraEntityPropertyService,
                                               this.authContext);
            this.scheduledExecutorService.schedule( this.threadLocalDelegateExecutorFactory.createRunnable(
                                                            entityPropertyRemover),
                                                    0,
                                                    TimeUnit.MILLISECONDS);
        }
        else
        {
            // Finishes the REMOVE_ENTITY_PROP process only if it is active and then clears the
            // running-process flag, so a removal marked as started does not stay marked when its
            // job is never scheduled.
            if ( this.zSharedProcessService.isActive(ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP))
            {
                this.zSharedProcessService.finish(ZSharedProcessService.ProcessType.REMOVE_ENTITY_PROP);
                this.zSharedProcessService.setRunningProcess( false);
            }
            logger.warn( "Cannot schedule entity properties remove Job. Scheduler Thread is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void linkToCase( final Comment comment)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Linking case async: " + comment);
        }
        // Same construction as addComment, with LINK_TO_CASE as the event type handed to the task.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.LINK_TO_CASE,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                comment);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void linkToMultiCase( final Comment comment)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Linking multiple case async: " + comment);
        }
        // Differs from linkToCase only in the event type LINK_TO_MULTI_CASE; both pass the whole
        // Comment and leave the handling of cases to the task.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.LINK_TO_MULTI_CASE,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                comment);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postActivity( final ZSfContext zSfContext, final ZSfActivityServiceImpl.SfActivity sfActivity)
    {
        if ( logger.isDebugEnabled())
        {
            logger.debug( "Post activity async: " + sfActivity);
        }
        // The activity and its context follow the comment and resource services in the argument
        // list, selecting the SfActivity form of the constructor instead of the Comment form.
        SalesforceTask task = new SalesforceTask( jiraThreadLocalUtil,
                this,
                SalesforceTask.EventType.POST_ACTIVITY,
                this.authContext.getLoggedInUser(),
                this.attachmentService,
                this.zSfActivityService,
                this.zCommentService,
                this.salesforceResourceService,
                sfActivity,
                zSfContext);
        Callable<String> callable = this.threadLocalDelegateExecutorFactory.createCallable( task);
        Future<String> future = this.executorCompletitionService.submit( callable);
        task.setFuture( future);
    }

    /**
     * Returns the shared flag itself, not a copy, so any holder sees a later cancel() or
     * shutdownNow() and can also set it.
     */
    @Override
    public AtomicBoolean getCancel()
    {
        return cancel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Setting the flag first lets the poller loop end within about one 10 ms poll; this method
        // does not wait for the poller or either pool to finish.
        this.cancel.set( true);
        if ( this.threadPoolExecutor != null)
        {
            // shutdownNow() interrupts running workers and removes queued tasks without running
            // them.
            this.threadPoolExecutor.shutdownNow();
        }
        if ( this.scheduledExecutorService != null)
        {
            // Stops the scheduled pool the same way, so delayed work such as a pending
            // scheduleProjectIssuesSync run does not start.
            this.scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownNow()
    {
        // Ordered stop: flag, short wait, poller interrupt and join, then each pool shut down and
        // awaited; in the worst case this blocks about 0.1 + 2 + 5 + 5 = 12.1 seconds before
        // returning.
        this.cancel.set( true);
        try
        {
            // Gives the poller, whose poll times out every 10 ms, a chance to see the flag and
            // exit on its own before it is checked below.
            Thread.sleep( 100);
        }
        catch ( InterruptedException e)
        {
            e.printStackTrace();
        }
        // Only a poller still alive after the sleep is interrupted; the interrupt wakes a blocked
        // poll, and the loop then exits because the flag is already set.
        if ( this.salesforceTaskPollerThread != null && this.salesforceTaskPollerThread.isAlive())
        {
            this.salesforceTaskPollerThread.interrupt();
            logger.info( "Interrupting SalesforceTaskPoller Thread");
            try
            {
                // Waits at most 2000 ms; if the thread is still alive after that, shutdown
                // continues anyway.
                this.salesforceTaskPollerThread.join( 2000);
            }
            catch ( InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Written after the join whether or not the poller ended within the 2 seconds.
        logger.info( "Stopped SalesforceTaskPoller Thread");
        if ( this.threadPoolExecutor != null)
        {
            if ( logger.isDebugEnabled())
            {
                logger.info( "Started ThreadPoolExecutor shutdown...");
            }
            // Interrupts the five workers and removes tasks still waiting in the unbounded queue.
            this.threadPoolExecutor.shutdownNow();
        }
        try
        {
            // Blocks up to 5 seconds for workers that are slow to react to interruption; it
            // returns after that time at most, and the log line after it is written in either
            // case.
            this.threadPoolExecutor.awaitTermination( 5, TimeUnit.SECONDS);
            logger.info( "Stopped ThreadPoolExecutor");
        }
        catch ( InterruptedException e)
        {
            e.printStackTrace();
        }
        try
        {
            if ( this.scheduledExecutorService != null)
            {
                if ( logger.isDebugEnabled())
                {
                    logger.info( "Started scheduledExecutorService shutdown...");
                }
                // Interrupts running scheduled jobs and cancels delayed ones, such as a project
                // sync still waiting out its minutes.
                this.scheduledExecutorService.shutdownNow();
            }
            // Same bounded 5-second wait for the scheduled pool's threads, after which the method
            // returns whether or not they have ended.
            this.scheduledExecutorService.awaitTermination( 5, TimeUnit.SECONDS);
            logger.info( "Stopped ScheduledExecutorService");
        }
        catch ( InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
