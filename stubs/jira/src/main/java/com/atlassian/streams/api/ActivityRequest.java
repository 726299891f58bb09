// Stand-in for activity streams' ActivityRequest: what a stream provider is asked for (filters, how many entries).
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import java.util.Collection;
import java.util.Map;

public interface ActivityRequest {
    int getMaxResults();

    Map<String, Collection<Pair<StreamsFilterType.Operator, Iterable<String>>>> getStandardFiltersMap();
}
