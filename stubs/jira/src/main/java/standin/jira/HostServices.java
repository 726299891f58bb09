// Stand-in for the services Jira exports to plug-ins: what a <component-import> of the descriptor is served from.
package standin.jira;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HostServices {
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    public <T> HostServices put(Class<T> type, T service) {
        services.put(type, service);
        return this;
    }

    public Object get(Class<?> type) {
        Object service = services.get(type);
        if (service == null) {
            throw new IllegalStateException("The Jira stand-in has no host service " + type.getName());
        }
        return service;
    }
}
