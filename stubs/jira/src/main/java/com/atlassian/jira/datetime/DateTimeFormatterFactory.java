// Stand-in for Jira's DateTimeFormatterFactory: the formatter every other formatter derives from.
package com.atlassian.jira.datetime;

import java.util.TimeZone;

public class DateTimeFormatterFactory {
    public DateTimeFormatter formatter() {
        return new DateTimeFormatter(DateTimeStyle.COMPLETE, TimeZone.getDefault());
    }
}
