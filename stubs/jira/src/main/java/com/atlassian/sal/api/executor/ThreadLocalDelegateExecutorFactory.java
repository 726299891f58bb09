// Stand-in for SAL's ThreadLocalDelegateExecutorFactory: wraps work so it runs with the caller's logged-in user.
package com.atlassian.sal.api.executor;

import java.util.concurrent.Callable;

public interface ThreadLocalDelegateExecutorFactory {
    Runnable createRunnable(Runnable runnable);

    <T> Callable<T> createCallable(Callable<T> callable);
}
