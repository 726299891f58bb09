// Stand-in for SAL's PluginJob: a job a plug-in scheduler runs with its job data.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
