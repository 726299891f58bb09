// Stand-in for atlassian-util-concurrent's ThreadFactories: thread factories that name their threads.
package com.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {
    public enum Type { DAEMON, USER }

    private ThreadFactories() {
    }

    public static ThreadFactory namedThreadFactory(String name, Type type) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            // The new thread inherits its priority from the calling thread here, while the library
            // sets normal priority unless told otherwise.
            Thread thread = new Thread(runnable, name + ":thread-" + count.incrementAndGet());
            thread.setDaemon(type == Type.DAEMON);
            return thread;
        };
    }
}
