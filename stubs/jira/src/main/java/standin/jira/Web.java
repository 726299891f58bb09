// Stand-in for Jira's web layer: Jetty on 127.0.0.1 under /jira with the plug-in's REST resources, servlets and actions.
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import java.lang.reflect.AnnotatedElement;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.Callback;
import org.glassfish.jersey.internal.inject.Providers;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import standin.jira.PluginDescriptor.Module;

final class Web {
    // Jersey warns that resource instances are no providers; they are served as resources all the same.
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger(Providers.class.getName());

    private Web() {
    }

    static Server start(JiraStandIn jira) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(jira.getPort());
        server.addConnector(connector);
        // Two contexts share /jira: jakarta servlets (and Jersey) in an ee10 one, javax ones (and webwork) in an ee8 one.
        var jakartaContext = new org.eclipse.jetty.ee10.servlet.ServletContextHandler(JiraStandIn.CONTEXT_PATH);
        jakartaContext.getServletHandler().setEnsureDefaultServlet(false);
        var javaxContext = new org.eclipse.jetty.ee8.servlet.ServletContextHandler(null, JiraStandIn.CONTEXT_PATH, true, false);
        Map<String, Class<?>> guarded = new HashMap<>();
        for (Module rest : jira.getDescriptor().modules("rest")) {
            String path = "/rest" + rest.attr("path") + "/" + rest.attr("version") + "/*";
            jakartaContext.addServlet(new org.eclipse.jetty.ee10.servlet.ServletHolder(new ServletContainer(resources(jira, rest))), path);
        }
        for (Module servlet : jira.getDescriptor().modules("servlet")) {
            Object instance = jira.createBean(jira.loadClass(servlet.className()));
            for (Module urlPattern : servlet.children("url-pattern")) {
                String path = "/plugins/servlet" + urlPattern.text();
                guarded.put(JiraStandIn.CONTEXT_PATH + path, instance.getClass());
                if (instance instanceof jakarta.servlet.Servlet s) {
                    jakartaContext.addServlet(new org.eclipse.jetty.ee10.servlet.ServletHolder(s), path);
                } else {
                    javaxContext.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder((javax.servlet.Servlet) instance), path);
                }
            }
        }
        String uploads = Files.createDirectories(jira.getHome().resolve("uploads")).toString();
        var webwork = new org.eclipse.jetty.ee8.servlet.ServletHolder(new WebworkServlet(jira, uploads));
        webwork.getRegistration().setMultipartConfig(new MultipartConfigElement(uploads));
        javaxContext.addServlet(webwork, "/secure/*");
        javaxContext.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder(new IssueEndpoints(jira)), "/standin/*");
        var issuePages = new org.eclipse.jetty.ee8.servlet.ServletHolder(new IssuePages(jira));
        for (String path : new String[] {"/browse/*", "/issues/*", "/secure/WorkflowUIDispatcher.jspa",
                "/secure/admin/ConfigureCustomField!default.jspa"}) {
            javaxContext.addServlet(issuePages, path);
        }
        javaxContext.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder(new AdminPage(jira)), "/secure/admin/AdminSummary.jspa");
        server.setHandler(new Gate(jira.getUsers(), guarded, new ContextHandlerCollection(jakartaContext, javaxContext.getCoreContextHandler())));
        server.start();
        return server;
    }

    /** Jersey over the @Path classes of the module's packages, each made by Spring. */
    private static ResourceConfig resources(JiraStandIn jira, Module rest) throws ClassNotFoundException {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
        ResourceConfig config = new ResourceConfig().register(JacksonFeature.class);
        config.property(ServerProperties.WADL_FEATURE_DISABLE, true);
        config.register((DynamicFeature) (resource, context) -> context.register((ContainerRequestFilter) request -> {
            Refusal refusal = refusal(jira.getUsers(), resource.getResourceClass(), resource.getResourceMethod());
            if (refusal != null) {
                request.abortWith(jakarta.ws.rs.core.Response.status(refusal.status()).entity(refusal.message()).build());
            }
        }));
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (Module restPackage : rest.children("package")) {
            for (BeanDefinition found : scanner.findCandidateComponents(restPackage.text())) {
                config.registerInstances(jira.createBean(jira.loadClass(found.getBeanClassName())));
            }
        }
        return config;
    }

    /**
     * Why the current user is refused what these elements are marked with, or null: @LicensedOnly always (the
     * stand-in's licence check always refuses), @AdminOnly for anyone not in jira-administrators.
     */
    static Refusal refusal(Users users, AnnotatedElement... elements) {
        ApplicationUser user = Users.current();
        for (AnnotatedElement element : elements) {
            if (element.isAnnotationPresent(LicensedOnly.class)) {
                return new Refusal(401, "This plug-in is not licensed");
            }
            if (element.isAnnotationPresent(AdminOnly.class) && !users.isAdmin(user)) {
                return user == null ? new Refusal(401, "Client must be authenticated") : new Refusal(403, "Jira administrators only");
            }
        }
        return null;
    }

    record Refusal(int status, String message) {
    }

    /** Logs in the basic-auth user for the request and applies the servlets' @LicensedOnly/@AdminOnly. */
    private static final class Gate extends Handler.Wrapper {
        private final Users users;
        private final Map<String, Class<?>> guarded;

        Gate(Users users, Map<String, Class<?>> guarded, Handler handler) {
            super(handler);
            this.users = users;
            this.guarded = guarded;
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
            // Only the user name in the header is read, so any password logs in an existing user,
            // unlike Jira, which rejects a wrong password. A header that names an unknown user, or
            // is not a Basic one, gives null and so a 401 just below.
            ApplicationUser user = users.authenticate(authorization);
            if (authorization != null && user == null) {
                response.getHeaders().put(HttpHeader.WWW_AUTHENTICATE, "Basic realm=\"Jira\"");
                Response.writeError(request, response, callback, 401);
                return true;
            }
            users.setLoggedInUser(user);
            try {
                Class<?> servlet = guarded.get(request.getHttpURI().getPath());
                Refusal refusal = servlet == null ? null : refusal(users, servlet);
                if (refusal != null) {
                    Response.writeError(request, response, callback, refusal.status(), refusal.message());
                    return true;
                }
                return super.handle(request, response, callback);
            } finally {
                users.setLoggedInUser(null);
            }
        }
    }
}
