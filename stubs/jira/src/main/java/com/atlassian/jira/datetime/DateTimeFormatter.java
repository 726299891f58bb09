// Stand-in for Jira's DateTimeFormatter: formats dates in a style, in the logged-in user's or the system's zone.
package com.atlassian.jira.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeFormatter {
    private final DateTimeStyle style;
    private final TimeZone zone;

    public DateTimeFormatter(DateTimeStyle style, TimeZone zone) {
        this.style = style;
        this.zone = zone;
    }

    /** The stand-in's users all work in the system zone. */
    public DateTimeFormatter forLoggedInUser() {
        return new DateTimeFormatter(style, TimeZone.getDefault());
    }

    public DateTimeFormatter withSystemZone() {
        return new DateTimeFormatter(style, TimeZone.getDefault());
    }

    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new DateTimeFormatter(style, zone);
    }

    public String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(style.pattern(), Locale.ENGLISH);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
