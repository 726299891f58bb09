// Stand-in for Jira's DateTimeStyle: the date and time styles the plug-in formats with.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    COMPLETE("dd/MMM/yy h:mm a"),
    DATE_PICKER("d/MMM/yy"),
    DATE_TIME_PICKER("dd/MMM/yy h:mm a"),
    ISO_8601_DATE("yyyy-MM-dd"),
    ISO_8601_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final String pattern;

    DateTimeStyle(String pattern) {
        this.pattern = pattern;
    }

    public String pattern() {
        return pattern;
    }
}
