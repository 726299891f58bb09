// Stand-in for OfBiz's UtilDateTime: the current time as a timestamp.
package org.ofbiz.core.util;

import java.sql.Timestamp;

public final class UtilDateTime {
    private UtilDateTime() {
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
