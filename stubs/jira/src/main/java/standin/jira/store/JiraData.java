// Stand-in for Jira's own data and services: the host's in-memory projects, issues, settings, mail and helpers, and their
// registration as the host services a <component-import> is served from.
package standin.jira.store;

import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.rest.IssueFinder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import java.nio.file.Path;
import standin.jira.HostServices;
import standin.jira.Users;

/**
 * The host starts with one project, TEST, which gets id 10001 from the counter in Projects,
 * whereas a new Jira site has no projects until one is created.
 */
public final class JiraData {
    public final Settings settings;
    public final Projects projects = new Projects();
    public final Issues issues;
    public final Attachments attachments = new Attachments();
    public final CustomFields customFields = new CustomFields();
    public final EventTypes eventTypes = new EventTypes();
    public final Directory directory;
    public final ThreadContexts threads;
    public final ClusterLocks locks = new ClusterLocks();
    public final MailFolder mail;

    /** The host's data, with project TEST. */
    public JiraData(Users users, Path home, String baseUrl) {
        settings = new Settings(home, baseUrl);
        mail = new MailFolder(home.resolve("mail"));
        issues = new Issues(projects, users::get);
        directory = new Directory(users);
        threads = new ThreadContexts(users);
        projects.addProject("TEST", "Test");
    }

    /** Serves these services to the plug-in, and to ComponentAccessor. */
    public void register(HostServices host) {
        serve(host, settings, ApplicationProperties.class, JiraHome.class, JiraBaseUrls.class);
        serve(host, projects, ProjectManager.class, ConstantsManager.class);
        serve(host, issues, IssueManager.class, IssueService.class, IssueFinder.class, IssueUpdater.class,
                VersionManager.class, ProjectComponentManager.class, WorkflowManager.class);
        serve(host, attachments, AttachmentManager.class, AttachmentService.class);
        serve(host, directory, UserManager.class, GroupManager.class);
        serve(host, threads, ThreadLocalDelegateExecutorFactory.class, JiraThreadLocalUtil.class);
        serve(host, customFields, CustomFieldManager.class);
        serve(host, eventTypes, EventTypeManager.class);
        serve(host, locks, ClusterLockServiceFactory.class);
        serve(host, mail, MailQueue.class);
        serve(host, new Renderers(), RendererManager.class);
        serve(host, new TimeTrackingConfiguration() { }, TimeTrackingConfiguration.class);
        serve(host, new I18nHelper.BeanFactory() { }, I18nHelper.BeanFactory.class);
        host.put(DateTimeFormatterFactory.class, new DateTimeFormatterFactory());
        // ComponentAccessor here looks each component up by type in the host's services rather
        // than in Jira's component container, so it finds only what the host has been given.
        ComponentAccessor.initialiseWorker(host::get);
    }

    /**
     * Serves one object under each of its host interfaces; the plug-in's container gets each import as a view that is
     * only that interface (JiraStandIn.imported), so it finds exactly one service of each type.
     */
    static void serve(HostServices host, Object service, Class<?>... types) {
        for (Class<?> type : types) {
            put(host, type, service);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(HostServices host, Class<T> type, Object service) {
        host.put(type, (T) service);
    }
}
