// Stand-in for atlassian-event's publisher: delivers each event to the registered @EventListener methods whose parameter type it is.
package standin.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public final class HostEventPublisher implements EventPublisher {
    private static final Logger LOG = Logger.getLogger(HostEventPublisher.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        // As in Jira, a failing listener is logged and the others still get the event.
                        LOG.error("Listener " + method + " failed on " + event, e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
    }
}
