// Stand-in for Jira's TimeZoneManager: the logged-in user's time zone (the host's default zone: users set none).
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    default TimeZone getLoggedInUserTimeZone() {
        return TimeZone.getDefault();
    }
}
