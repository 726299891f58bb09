package com.quatatia.salesforce.jira.service;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface LazyMigrationService {

    /**
     * Runs for one org against the default context, using field pairs grouped by entity.
     */
    void migrateAndCleanOnDefaultContext(String orgId, Map<String, List<Pair<String, String>>> fieldsByEntity);

}
