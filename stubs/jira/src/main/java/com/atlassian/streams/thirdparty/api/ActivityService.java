// Stand-in for activity streams' ActivityService: where third parties post activities (standin.jira.store.Activities).
package com.atlassian.streams.thirdparty.api;

public interface ActivityService {
    Activity postActivity(Activity activity);
}
