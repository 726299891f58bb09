// Stand-in for activity streams' StreamsEntry: one entry of an activity stream, its title and optional content.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public class StreamsEntry {
    private final Html title;
    private final Option<Html> content;

    public StreamsEntry(Html title, Option<Html> content) {
        this.title = title;
        this.content = content;
    }

    public Html renderTitleAsHtml() {
        return title;
    }

    public Option<Html> renderContentAsHtml() {
        return content;
    }
}
