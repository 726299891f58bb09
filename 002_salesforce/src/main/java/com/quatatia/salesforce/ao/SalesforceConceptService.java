/*
 * Declares transactional operations on concept rows in two families. The deprecated methods are
 * keyed by concept name alone. The current methods also take a connection context, so a name is
 * unique only within one connection. Besides create, find and delete, the service updates
 * metadata, mapping and settings, lists concepts with an optional numeric order, and reassigns
 * concepts to a connection.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;
import java.util.List;

@Transactional
public interface SalesforceConceptService {

    /**
     * Deprecated. Please use {@link #listAll(ZSfContext)}
     */
    @Deprecated
    Collection<SalesforceConcept> listAll();

    List<SalesforceConcept> listAll(ZSfContext zSfContext);

    /**
     * Concepts with a numeric order come first, smallest first, and the rest follow.
     */
    List<SalesforceConcept> listAllSortedByConceptOrder(ZSfContext zSfContext);

    boolean hasCustomConceptOrder(ZSfContext zSfContext);

    /**
     * deprecated. Please use {@link #create(ZSfContext, String, String)}
     */
    @Deprecated
    SalesforceConcept create(String conceptName, String metadata);

    SalesforceConcept create(ZSfContext zSfContext, String conceptName, String metadata);

    /**
     * Deprecated. Please use {@link #updateConceptMetadata(ZSfContext, String, String)}
     */
    @Deprecated
    void update(String conceptName, String metadata);

    void updateConceptMetadata(ZSfContext zSfContext, String conceptName, String metadata);

    void updateConceptPropertiesMapping(ZSfContext zSfContext, String conceptName, String propertiesMapping);

    /**
     * deprecated. Please use {@link #updateConceptSettings(ZSfContext, String, String, String)}
     */
    @Deprecated
    void updateObjectConfiguration(String conceptName, String objectConfiguration);

    /**
     * conceptOrder is stored in the properties order column, the one listAllSortedByConceptOrder
     * sorts on.
     */
    void updateConceptSettings(ZSfContext zSfContext, String conceptName, String objectConfiguration, String conceptOrder);

    /**
     * deprecated. Please use {@link #findBySfAndConcept(ZSfContext, String)}
     */
    @Deprecated
    SalesforceConcept find(String conceptName);

    SalesforceConcept findBySfAndConcept(ZSfContext zSfContext, String conceptName);

    /**
     * deprecated. Please use {@link #deleteByConcept(ZSfContext, String)}
     */
    @Deprecated
    void delete(String conceptName);

    void deleteByConcept(ZSfContext zSfContext, String conceptName);

    void removeAll();

    void deleteAll(ZSfContext zSfContext);

    /**
     * Applies to every concept row, whatever connection it had before.
     */
    void updateSalesforceConnection(ZCSalesforceConnection connection);
}
