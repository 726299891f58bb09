// Stand-in for Jira's webwork dispatcher: /secure/<Alias>[!<command>].jspa runs the plug-in's action, then renders its view.
package standin.jira;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import standin.jira.PluginDescriptor.Module;
import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.multipart.MultiPartRequest;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

final class WebworkServlet extends HttpServlet {
    private static final Pattern ACTION_PATH = Pattern.compile("/([^/!]+?)(?:!([^/]+))?\\.jspa");
    /**
     * A fixed 10 MiB upload cap, where Jira takes the limit from its attachment size setting.
     */
    private static final int MAX_UPLOAD = 10 * 1024 * 1024;

    private final JiraStandIn jira;
    private final String uploads;
    private final Map<String, Module> actions = new HashMap<>();
    private final VelocityEngine velocity = classpathVelocity();

    WebworkServlet(JiraStandIn jira, String uploads) {
        this.jira = jira;
        this.uploads = uploads;
        for (Module webwork : jira.getDescriptor().modules("webwork1")) {
            for (Module list : webwork.children("actions")) {
                list.children("action").forEach(action -> actions.put(action.attr("alias"), action));
            }
        }
    }

    /** A Velocity engine that reads templates from the classpath. */
    static VelocityEngine classpathVelocity() {
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        return velocity;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher path = ACTION_PATH.matcher(String.valueOf(request.getPathInfo()));
        Module action = path.matches() ? actions.get(path.group(1)) : null;
        if (action == null) {
            response.sendError(404);
            return;
        }
        String roles = action.attr("roles-required");
        if (roles != null && Users.current() == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            response.sendError(401);
            return;
        }
        // roles-required is only tested as text: any value containing admin, sysadmin included,
        // needs just jira-administrators membership. Jira, by contrast, keeps a separate system
        // administrator permission.
        if (roles != null && roles.contains("admin") && !jira.getUsers().isAdmin(Users.current())) {
            response.sendError(403);
            return;
        }
        HttpServletRequest req = MultiPartRequest.isMultiPart(request)
                ? new MultiPartRequestWrapper(request, uploads, MAX_UPLOAD) : request;
        ActionContext.setContext(new ActionContext());
        try {
            ActionContext.setRequest(req);
            ActionContext.setResponse(response);
            ActionContext.setServletContext(getServletContext());
            ActionContext.setParameters(req.getParameterMap());
            ActionContext.setName(path.group(1));
            ActionSupport bean = (ActionSupport) jira.createBean(jira.loadClass(action.attr("name")));
            BeanUtil.setProperties(req.getParameterMap(), bean);
            bean.setCommand(path.group(2));
            Method method = commandMethod(bean.getClass(), path.group(2));
            if (method == null) {
                response.sendError(404);
                return;
            }
            if (method.isAnnotationPresent(RequiresXsrfCheck.class)
                    && !jira.getUsers().validateToken(req, req.getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY))) {
                response.sendError(403, "XSRF Security Token Missing");
                return;
            }
            String result = bean.execute();
            if (!response.isCommitted() && !Action.NONE.equals(result)) {
                render(action, result, bean, req, response);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Action " + path.group(1) + " failed", e);
        } finally {
            ActionContext.setContext(null);
        }
    }

    /** The method webwork runs for the command: public do<Command>, or doExecute when there is none. */
    private static Method commandMethod(Class<?> type, String command) {
        String name = command == null ? "doExecute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
        }
        return null;
    }

    private void render(Module action, String result, Object bean, HttpServletRequest req, HttpServletResponse response)
            throws IOException {
        String view = action.children("view").stream().filter(v -> result.equals(v.attr("name")))
                .map(Module::text).findFirst()
                .orElseThrow(() -> new IOException("No view for result " + result + " of " + action.attr("alias")));
        VelocityContext context = new VelocityContext();
        context.put("action", bean);
        context.put("req", req);
        context.put("baseurl", jira.getBaseUrl());
        context.put("atl_token", Users.token());
        response.setContentType("text/html;charset=UTF-8");
        velocity.getTemplate(view.replaceFirst("^/", ""), "UTF-8").merge(context, response.getWriter());
    }
}
