/*
 * Keeps one shared JAX-RS CacheControl, set once at class load to forbid storing and caching
 * responses.
 */
package com.quatatia.salesforce.rest.util;

import jakarta.ws.rs.core.CacheControl;

public class ZCacheControl
{
    public static final CacheControl NO_CACHE = new CacheControl();

    static
    {
        NO_CACHE.setNoStore(true);
        NO_CACHE.setNoCache(true);
        NO_CACHE.setMustRevalidate(true);
    }

}
