package com.quatatia.salesforce.jira.service;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface LazyMigrationService {

    /**
     * Runs for one issue against the default context, collecting failures in errorCollector.
     */
    void migrateAndCleanOnDefaultContext(String issueKey, Map<String, List<Pair<String, String>>> errorCollector);

}
