// Stand-in for Jira REST's CacheControl: the shared "never cache" header value of REST answers.
package com.atlassian.jira.rest.v1.util;

public final class CacheControl {
    public static final jakarta.ws.rs.core.CacheControl NO_CACHE = new jakarta.ws.rs.core.CacheControl();

    static {
        NO_CACHE.setNoStore(true);
        NO_CACHE.setNoCache(true);
    }

    private CacheControl() {
    }
}
