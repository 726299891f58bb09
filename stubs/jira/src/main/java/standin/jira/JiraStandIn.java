// Stand-in for Jira itself: the program that loads the plug-in from its descriptor and serves it (DESIGN.md, "The start").
package standin.jira;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfInvocationChecker;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;

import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import standin.jira.PluginDescriptor.Module;
import standin.jira.ao.H2ActiveObjects;
import standin.jira.store.JiraData;
import standin.jira.store.JiraServices;
import standin.jira.store.RestServices;
import standin.salesforce.SalesforceStandIn;

public final class JiraStandIn {
    public static final String CONTEXT_PATH = "/jira";
    private static final Logger LOG = Logger.getLogger(JiraStandIn.class);
    private static final String AO_MODEL_VERSION = "ao.model.version";
    private static final String SAL_BUILD = "sal.build";

    private final Path home;
    private final int port;
    private final Properties pluginSettings = new Properties();
    private final Users users = new Users();
    private final HostEventPublisher events = new HostEventPublisher();
    private final HostServices host = new HostServices();
    private final GenericApplicationContext spring = new GenericApplicationContext();
    private final PluginDescriptor descriptor;
    private final ActiveObjects ao;
    private JiraData data;
    private JiraServices services;
    private FieldTypes fieldTypes;
    private Workflows workflows;
    private Server server;

    /** Starts the stand-in with the plug-in: Jira home from -Djira.home (default target/jira-home), port from -Djira.port. */
    public static void main(String[] args) throws Exception {
        SalesforceStandIn salesforce = SalesforceStandIn.start(Integer.getInteger("salesforce.port", 8091));
        JiraStandIn jira = start(Path.of(System.getProperty("jira.home", "target/jira-home")), Integer.getInteger("jira.port", 2990));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jira.stop();
            salesforce.stop();
        }));
        System.out.println("Salesforce stand-in at " + salesforce.baseUrl());
        System.out.println("Jira stand-in at " + jira.getBaseUrl() + ", Jira home " + jira.getHome() + "; Ctrl-C stops it");
        jira.server.join();
    }

    public static JiraStandIn start(Path home, int port) throws Exception {
        JiraStandIn jira = new JiraStandIn(home, port);
        try {
            jira.load();
        } catch (Exception | Error e) {
            jira.stop();
            throw e;
        }
        return jira;
    }

    private JiraStandIn(Path home, int port) throws Exception {
        this.home = home.toAbsolutePath();
        this.port = port;
        Files.createDirectories(this.home.resolve("data"));
        // Jira's home holds the folders backups are written to and read from.
        Files.createDirectories(this.home.resolve("export"));
        Files.createDirectories(this.home.resolve("import"));
        if (Files.exists(settingsFile())) {
            try (Reader in = Files.newBufferedReader(settingsFile())) {
                pluginSettings.load(in);
            }
        }
        descriptor = PluginDescriptor.load("atlassian-plugin.xml");
        ao = new H2ActiveObjects(getDatabaseUrl());
        // The host services a <component-import> may name, one line each.
        host.put(ActiveObjects.class, ao)
                .put(EventPublisher.class, events)
                .put(JiraAuthenticationContext.class, users)
                // Its own object, so that a plug-in bean taking JiraAuthenticationContext finds only one.
                .put(XsrfTokenGenerator.class, new XsrfTokenGenerator() {
                    public String generateToken(HttpServletRequest request) {
                        return users.generateToken(request);
                    }

                    public boolean validateToken(HttpServletRequest request, String token) {
                        return users.validateToken(request, token);
                    }
                })
                .put(XsrfInvocationChecker.class, request -> () -> users.validateToken(null, request.getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY)))
                .put(TimeZoneManager.class, new TimeZoneManager() {
                })
                .put(IssueIndexingService.class, issue -> {
                    try {
                        fieldTypes.reindex(issue);
                    } catch (ReflectiveOperationException e) {
                        throw new IndexException(e);
                    }
                })
                .put(SystemInfoUtils.class, new SystemInfoUtils() {
                });
    }

    private void load() throws Exception {
        registerComponents();
        data = new JiraData(users, home, getBaseUrl());
        data.register(host);
        services = new JiraServices(data, events, users);
        services.register(host);
        new RestServices(data, services.issueEvents, users).register(host, getBaseUrl());
        fieldTypes = new FieldTypes(this);
        fieldTypes.register(host);
        workflows = new Workflows(this);
        services.search.extend(new JqlFunctions(this)::values, fieldTypes::indexed);
        upgradeActiveObjects();
        spring.refresh();
        upgradePlugin();
        server = Web.start(this);
        events.publish(new PluginEnabledEvent(descriptor::getKey));
    }

    /** Stops Jetty, then closes the plug-in's Spring context (its beans' destroy methods run). */
    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            LOG.error("Stopping Jetty failed", e);
        }
        spring.close();
    }

    @SuppressWarnings("unchecked")
    private void registerComponents() throws ClassNotFoundException {
        AnnotationConfigUtils.registerAnnotationConfigProcessors(spring);
        for (Module module : descriptor.modules("component-import")) {
            Class<Object> type = (Class<Object>) loadClass(module.attr("interface"));
            spring.registerBean(module.key(), type, () -> imported(type));
        }
        for (Module module : descriptor.modules("component")) {
            spring.registerBean(module.key(), loadClass(module.className()),
                    bean -> ((AbstractBeanDefinition) bean).setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR));
        }
    }

    /**
     * A host service as the plug-in imports it: as under OSGi, a proxy that is only the imported interface, so two
     * imports served by one host object stay apart when Spring wires by type.
     */
    private Object imported(Class<?> type) {
        Object service = host.get(type);
        if (!type.isInterface()) {
            return service;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                return method.getDeclaringClass() == Object.class && method.getName().equals("equals")
                        ? proxy == args[0] : method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * Runs the &lt;ao&gt; upgrade tasks whose model version is newer than the stored one, in order, each once (the
     * version reached is stored), then migrates the &lt;ao&gt; entities, as Active Objects does. Returns the tasks run.
     */
    @SuppressWarnings("unchecked")
    public List<String> upgradeActiveObjects() throws Exception {
        List<String> run = new ArrayList<>();
        for (Module module : descriptor.modules("ao")) {
            for (Module upgradeTask : module.children("upgradeTask")) {
                ActiveObjectsUpgradeTask task = (ActiveObjectsUpgradeTask) createBean(loadClass(upgradeTask.text()));
                ModelVersion stored = ModelVersion.valueOf(pluginSettings.getProperty(AO_MODEL_VERSION));
                if (stored.isOlderThan(task.getModelVersion())) {
                    task.upgrade(stored, ao);
                    saveSetting(AO_MODEL_VERSION, task.getModelVersion().toString());
                    run.add(upgradeTask.text());
                }
            }
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            for (Module entity : module.children("entity")) {
                entities.add((Class<? extends RawEntity<?>>) loadClass(entity.text()));
            }
            ao.migrate(entities.toArray(Class[]::new));
        }
        return run;
    }

    /**
     * Runs the plug-in's SAL upgrade tasks whose build number is above the last build done, in build order, each once
     * (the build done is stored); a task that reports messages or throws stops the run. Returns the build numbers run.
     */
    public List<Integer> upgradePlugin() throws Exception {
        int done = Integer.parseInt(pluginSettings.getProperty(SAL_BUILD, "0"));
        List<PluginUpgradeTask> tasks = spring.getBeansOfType(PluginUpgradeTask.class).values().stream()
                .filter(task -> descriptor.getKey().equals(task.getPluginKey()) && task.getBuildNumber() > done)
                .sorted(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber)).toList();
        List<Integer> run = new ArrayList<>();
        for (PluginUpgradeTask task : tasks) {
            LOG.info("Upgrade task " + task.getBuildNumber() + ": " + task.getShortDescription());
            Collection<Message> messages;
            try {
                messages = task.doUpgrade();
            } catch (RuntimeException e) {
                LOG.error("Upgrade task " + task.getBuildNumber() + " failed", e);
                break;
            }
            if (messages != null && !messages.isEmpty()) {
                LOG.error("Upgrade task " + task.getBuildNumber() + " failed: " + messages);
                break;
            }
            saveSetting(SAL_BUILD, String.valueOf(task.getBuildNumber()));
            run.add(task.getBuildNumber());
        }
        return run;
    }

    /** A new instance of a plug-in class, its constructor's arguments taken from the plug-in's Spring context. */
    public Object createBean(Class<?> type) {
        return spring.getBeanFactory().createBean(type);
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, JiraStandIn.class.getClassLoader());
    }

    public <T> T getBean(Class<T> type) {
        return spring.getBean(type);
    }

    public GenericApplicationContext getContext() {
        return spring;
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public HostServices getHostServices() {
        return host;
    }

    /** More of Jira's services: entity properties, JQL search, issue events, fields, activity streams. */
    public JiraServices getServices() {
        return services;
    }

    /** Jira's own data: projects, issues, attachments, settings. */
    public JiraData getData() {
        return data;
    }

    /** The plug-in's custom field types and searchers. */
    public FieldTypes getFieldTypes() {
        return fieldTypes;
    }

    /** The workflow modules configured on the host workflow's transitions. */
    public Workflows getWorkflows() {
        return workflows;
    }

    public Users getUsers() {
        return users;
    }

    public String getPluginSetting(String key) {
        return pluginSettings.getProperty(key);
    }

    /** The H2 database of the plug-in's Active Objects tables, in the Jira home. */
    public String getDatabaseUrl() {
        return "jdbc:h2:file:" + home.resolve("data/ao") + ";DB_CLOSE_ON_EXIT=FALSE";
    }

    public Path getHome() {
        return home;
    }

    public int getPort() {
        return port;
    }

    /** The application property jira.baseurl. */
    public String getBaseUrl() {
        return "http://localhost:" + port + CONTEXT_PATH;
    }

    private Path settingsFile() {
        return home.resolve("plugin-settings.properties");
    }

    private synchronized void saveSetting(String key, String value) throws Exception {
        pluginSettings.setProperty(key, value);
        try (Writer out = Files.newBufferedWriter(settingsFile())) {
            pluginSettings.store(out, "Plug-in settings of the Jira stand-in");
        }
    }
}
