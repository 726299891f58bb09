// Stand-in for activity streams' StreamsFeed: the entries of an activity feed.
package com.atlassian.streams.api;

public class StreamsFeed {
    private final Iterable<StreamsEntry> entries;

    public StreamsFeed(Iterable<StreamsEntry> entries) {
        this.entries = entries;
    }

    public Iterable<StreamsEntry> getEntries() {
        return entries;
    }
}
