// Stand-in for activity streams' StreamsFilterType: the operators of a stream filter.
package com.atlassian.streams.api;

public enum StreamsFilterType {
    SELECT;

    public enum Operator { IS, NOT }
}
