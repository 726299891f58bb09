// Stand-in for Jira REST's CacheControl: the cache headers of REST answers.
package com.atlassian.jira.rest.api.http;

public final class CacheControl {
    private CacheControl() {
    }

    /** No caching, no storing. */
    public static jakarta.ws.rs.core.CacheControl never() {
        jakarta.ws.rs.core.CacheControl never = new jakarta.ws.rs.core.CacheControl();
        never.setNoCache(true);
        never.setNoStore(true);
        return never;
    }
}
