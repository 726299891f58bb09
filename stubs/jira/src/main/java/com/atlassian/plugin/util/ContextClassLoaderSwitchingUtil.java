// Stand-in for the plug-in framework's ContextClassLoaderSwitchingUtil: runs work with another thread context class loader.
package com.atlassian.plugin.util;

import java.util.concurrent.Callable;

public final class ContextClassLoaderSwitchingUtil {
    private ContextClassLoaderSwitchingUtil() {
    }

    /** Runs the work with the given context class loader, then puts the thread's own loader back. */
    public static <T> T runInContext(ClassLoader loader, Callable<T> work) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader own = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return work.call();
        } finally {
            thread.setContextClassLoader(own);
        }
    }
}
