// Stand-in for SAL's ThreadLocalDelegateExecutorFactory and Jira's JiraThreadLocalUtil: work handed to another thread
// runs as the user who handed it over; Jira's thread-local state is the logged-in user.
package standin.jira.store;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import java.util.concurrent.Callable;
import org.apache.log4j.Logger;

public final class ThreadContexts implements ThreadLocalDelegateExecutorFactory, JiraThreadLocalUtil {
    private final JiraAuthenticationContext authentication;

    public ThreadContexts(JiraAuthenticationContext authentication) {
        this.authentication = authentication;
    }

    public Runnable createRunnable(Runnable runnable) {
        Callable<Object> callable = createCallable(() -> {
            runnable.run();
            return null;
        });
        return () -> {
            try {
                callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public <T> Callable<T> createCallable(Callable<T> callable) {
        ApplicationUser caller = authentication.getLoggedInUser();
        return () -> {
            ApplicationUser before = authentication.getLoggedInUser();
            authentication.setLoggedInUser(caller);
            try {
                return callable.call();
            } finally {
                authentication.setLoggedInUser(before);
            }
        };
    }

    public void preCall() {
    }

    /** Clears what the work may have left on the pool thread. */
    public void postCall(Logger log) {
        authentication.setLoggedInUser(null);
    }
}
