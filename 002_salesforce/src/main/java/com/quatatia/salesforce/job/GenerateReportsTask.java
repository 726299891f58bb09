/*
 * A deprecated scheduled plugin job whose execute method takes no action on the job data it
 * receives.
 */
package com.quatatia.salesforce.job;

import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated
public class GenerateReportsTask implements PluginJob {
    private final Logger logger = Logger.getLogger(GenerateReportsTask.class);

    public GenerateReportsTask() {
    }

    @Override
    public void execute(Map<String, Object> map) {
    }
}
