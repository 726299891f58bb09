package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.issue.Issue;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.service.exception.ZAOToEntityPropMigrationRequiredException;

import java.util.List;

/**
 * Reads an issue's Salesforce entity relations from entity properties, while also consulting
 * relations still held in AO storage.
 */
public interface ZIssueEntityPropertyAdapterService {


    /**
     * Returns the Salesforce entities related to the given Jira issue, migrating legacy relations first if needed
     * @param issue
     * @return
     */
    List<SfEntity> getSfEntities(Issue issue) throws ZAOToEntityPropMigrationRequiredException;

    /**
     * Checks whether the issue with the given key has related Salesforce entities
     * @param issueKey
     * @return
     */
    boolean hasSfEntities(String issueKey);
}
