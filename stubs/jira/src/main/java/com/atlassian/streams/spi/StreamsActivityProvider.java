// Stand-in for activity streams' StreamsActivityProvider: builds the feed an activity request asks for.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsFeed;

public interface StreamsActivityProvider {
    CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest request);
}
