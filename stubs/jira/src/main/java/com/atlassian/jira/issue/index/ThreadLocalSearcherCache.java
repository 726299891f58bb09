// Stand-in for Jira's ThreadLocalSearcherCache: marks the searches of a thread that share one index reader. The
// stand-in searches its in-memory issues directly, so it only keeps the thread's nesting depth.
package com.atlassian.jira.issue.index;

public final class ThreadLocalSearcherCache {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private ThreadLocalSearcherCache() {
    }

    public static void startSearcherContext() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void stopAndCloseSearcherContext() {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
    }

    public static boolean isInSearcherContext() {
        return DEPTH.get() > 0;
    }
}
