// Stand-in for Jira REST's Dates: the ISO 8601 form Jira's REST API writes date-times in.
package com.atlassian.jira.rest;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Dates {
    public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private Dates() {
    }

    public static String asTimeString(Date date) {
        return date == null ? null : new SimpleDateFormat(TIME_FORMAT).format(date);
    }
}
