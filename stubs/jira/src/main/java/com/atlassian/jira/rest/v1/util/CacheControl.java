// Stand-in for Jira REST v1's CacheControl: cache headers of REST answers.
package com.atlassian.jira.rest.v1.util;

public final class CacheControl {
    /** No caching. */
    public static final jakarta.ws.rs.core.CacheControl NO_CACHE = new jakarta.ws.rs.core.CacheControl();

    static {
        NO_CACHE.setNoCache(true);
    }

    private CacheControl() {
    }
}
