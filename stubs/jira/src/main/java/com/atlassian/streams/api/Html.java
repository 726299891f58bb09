// Stand-in for activity streams' Html: a piece of HTML text.
package com.atlassian.streams.api;

public final class Html {
    private final String value;

    private Html(String value) {
        this.value = value;
    }

    public static Html html(String value) {
        return new Html(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
