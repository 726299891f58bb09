/*
 * Declares the lookups of Salesforce object and field metadata for a given org context. It covers
 * finding or listing integrated objects, listing shared objects, listing fields (all or shared,
 * optionally filtered by type), fetching a single field, membership checks, and loading a
 * concept's full metadata. Every method takes the context first.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.SalesforceMetadataServiceException;
import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.metadata.SFConceptMetadata;

import java.util.List;
import java.util.Set;

public interface SalesforceMetadataService {

    /**
     * Looks up one integrated object by its concept name, where listing methods return every
     * match.
     */
    public SfObjectResult findIntegratedSfObject(ZSfContext zSfContext, String conceptName) throws SalesforceMetadataServiceException;

    public List<SfObjectResult> getSharedSfObjects(ZSfContext zSfContext) throws SalesforceMetadataServiceException;

    public List<SfObjectResult> getIntegratedSfObjects(ZSfContext zSfContext) throws SalesforceMetadataServiceException;

    public List<SfObjectFieldResult> getSfObjectFields(ZSfContext zSfContext, String conceptName) throws SalesforceMetadataServiceException;

    /**
     * Like the two-argument overload, but limited to fields whose lowercased type is in fieldTypeFilter.
     */
    public List<SfObjectFieldResult> getSfObjectFields(ZSfContext zSfContext, String conceptName, Set<String> fieldTypeFilter) throws SalesforceMetadataServiceException;

    /**
     * Fetches a single field of a concept, where the list methods return many.
     */
    SfObjectFieldResult getSfObjectField(ZSfContext zSfContext, String conceptName, String fieldName) throws SalesforceMetadataServiceException;

    public List<SfObjectFieldResult> getSfObjectSharedFields(ZSfContext zSfContext, String conceptName) throws SalesforceMetadataServiceException;

    /**
     * Like the two-argument overload, but limited to fields whose lowercased type is in fieldTypeFilter.
     */
    public List<SfObjectFieldResult> getSfObjectSharedFields(ZSfContext context, String conceptName, Set<String> fieldTypeFilter) throws SalesforceMetadataServiceException;

    /**
     * Like isSharedSfObjectField, this check declares no checked exception, unlike the lookup
     * methods.
     */
    public boolean isIntegratedSfObject(ZSfContext zSfContext, String conceptName);

    public boolean isSharedSfObjectField(ZSfContext zSfContext, String conceptName, String fieldName);

    /**
     * Returns the concept's metadata as one object rather than as a field list.
     */
    public SFConceptMetadata getConceptMetadata(ZSfContext zSfContext, String conceptName) throws SalesforceMetadataServiceException;
}
