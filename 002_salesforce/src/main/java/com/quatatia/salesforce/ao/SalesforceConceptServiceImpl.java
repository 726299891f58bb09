/*
 * Stores concepts through Active Objects, selecting rows by concept name and, in the current
 * methods, also by the context's connection id. The deprecated update methods throw through
 * findExistent when a concept is missing. The context methods simply return in that case. The
 * properties order column starts as an empty string and may later hold a number, which
 * parseConceptOrder turns into a sort key.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class SalesforceConceptServiceImpl implements SalesforceConceptService {

    private final ActiveObjects ao;

    public SalesforceConceptServiceImpl(ActiveObjects ao) {
        this.ao = checkNotNull(ao);
    }

    /**
     * deprecated. Please use {@link #listAll(ZSfContext)}
     */
    @Deprecated
    @Override
    public Collection<SalesforceConcept> listAll() {
        // Returns concepts of every connection, with no filter.
        return newArrayList(ao.find(SalesforceConcept.class));
    }

    @Override
    public List<SalesforceConcept> listAll(ZSfContext zSfContext) {
        final SalesforceConcept[] results = ao.find(SalesforceConcept.class, Query.select()
                .where("SALESFORCE_CONNECTION_ID = ?", zSfContext.getId()));
        return newArrayList(results);
    }

    @Override
    public List<SalesforceConcept> listAllSortedByConceptOrder(ZSfContext zSfContext) {
        List<SalesforceConcept> concepts = listAll(zSfContext);
        // List.sort is stable, so equal keys keep query order, including all concepts without an
        // order. For example, orders 3, none, 1 become 1, 3, none.
        concepts.sort(Comparator.comparingInt((SalesforceConcept concept) -> parseConceptOrder(concept)));
        return concepts;
    }

    @Override
    public boolean hasCustomConceptOrder(ZSfContext zSfContext) {
        List<SalesforceConcept> concepts = listAll(zSfContext);
        for (SalesforceConcept concept : concepts) {
            // Stops at the first concept with a numeric order. An empty list gives false.
            if (parseConceptOrder(concept) != Integer.MAX_VALUE) return true;
        }
        return false;
    }


    /**
     * deprecated. Please use {@link #create(ZSfContext, String, String)}
     */
    @Deprecated
    @Override
    public SalesforceConcept create(String conceptName, String metadata) {
        checkNotNull(conceptName);
        checkNotNull(metadata);

        // The name check spans all connections, so any existing concept with this name makes it
        // fail.
        final SalesforceConcept otherSfExistentConcept = find(conceptName);
        if (otherSfExistentConcept != null) {
            throw new IllegalArgumentException("There's another SalesForce concept with the same name: " + conceptName);
        }

        // No connection id is given, so the row has none.
        final SalesforceConcept concept =
                ao.create(SalesforceConcept.class,
                        new DBParam("CONCEPT_NAME", conceptName),
                        new DBParam("METADATA", metadata),
                        new DBParam("PROPERTIES_ORDER", "")
                );

        concept.save();

        return concept;
    }

    @Override
    public SalesforceConcept create(ZSfContext zSfContext, String conceptName, String metadata) {
        checkNotNull(zSfContext);
        checkNotNull(conceptName);
        checkNotNull(metadata);

        // Uniqueness is checked only within this connection; the same name under another
        // connection is allowed.
        final SalesforceConcept otherSfExistentConcept = findBySfAndConcept(zSfContext, conceptName);
        if (otherSfExistentConcept != null) {
            throw new IllegalArgumentException("There's another SalesForce concept with the same name: " + conceptName);
        }

        // The empty PROPERTIES_ORDER parses as no order, so a new concept sorts last.
        final SalesforceConcept concept =
                ao.create(SalesforceConcept.class,
                        new DBParam("SALESFORCE_CONNECTION_ID", zSfContext.getId()),
                        new DBParam("CONCEPT_NAME", conceptName),
                        new DBParam("METADATA", metadata),
                        new DBParam("PROPERTIES_ORDER", "")
                );

        concept.save();

        return concept;
    }

    /**
     * Deprecated. Please use {@link #updateConceptMetadata(ZSfContext, String, String)}
     */
    @Deprecated
    @Override
    public void update(String conceptName, String metadata) {
        // Throws IllegalArgumentException when no concept has this name, and IllegalStateException
        // through find when several do.
        final SalesforceConcept concept = findExistent(conceptName);

        concept.setMetadata(metadata);
        // Clearing the properties order too means the concept loses any custom position.
        concept.setSchema(null);
        concept.setPropertiesOrder("");

        concept.save();
    }

    @Override
    public void updateConceptMetadata(ZSfContext zSfContext, String conceptName, String metadata) {
        final SalesforceConcept concept = findBySfAndConcept(zSfContext, conceptName);

        if (concept == null) {
            return;
        }

        concept.setMetadata(metadata);
        // Unlike the deprecated update, the properties order is kept here, so a custom position
        // survives a metadata change.
        concept.setSchema(null);

        concept.save();
    }

    @Override
    public void updateConceptPropertiesMapping(ZSfContext zSfContext, String conceptName, String propertiesMapping) {
        final SalesforceConcept concept = findBySfAndConcept(zSfContext, conceptName);

        if (concept == null) {
            return;
        }

        concept.setPropertiesMapping(propertiesMapping);

        concept.save();
    }

    /**
     * deprecated. Please use {@link #updateConceptSettings(ZSfContext, String, String, String)}
     */
    @Deprecated
    @Override
    public void updateObjectConfiguration(String conceptName, String objectConfiguration) {
        final SalesforceConcept concept = findExistent(conceptName);

        // An empty string is stored as null, so both mean no configuration.
        if (objectConfiguration == null || objectConfiguration.isEmpty()) {
            objectConfiguration = null;
        }

        concept.setObjectConfiguration(objectConfiguration);

        concept.save();
    }

    @Override
    public void updateConceptSettings(ZSfContext zSfContext, String conceptName, String objectConfiguration, String conceptOrder) {
        final SalesforceConcept concept = findBySfAndConcept(zSfContext, conceptName);

        if (concept == null) {
            return;
        }

        // Stored as given, with no empty-to-null step. An empty order sorts the concept last, and
        // "2" sorts after "1".
        concept.setObjectConfiguration(objectConfiguration);
        concept.setPropertiesOrder(conceptOrder);

        concept.save();
    }

    /**
     * deprecated. Please use {@link #findBySfAndConcept(ZSfContext, String)}
     */
    @Deprecated
    @Override
    public SalesforceConcept find(String conceptName) {
        final SalesforceConcept[] results = ao.find(SalesforceConcept.class, Query.select()
                .where("CONCEPT_NAME = ?", conceptName));
        // Matches across all connections, so one name under two connections throws here.
        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple instances with same name: " + conceptName);
        }
        return results[0];
    }

    @Override
    public SalesforceConcept findBySfAndConcept(ZSfContext zSfContext, String conceptName) {
        // A null context fails with NullPointerException before the query.
        checkNotNull(zSfContext);

        final SalesforceConcept[] results = ao.find(SalesforceConcept.class, Query.select()
                .where("CONCEPT_NAME = ? AND SALESFORCE_CONNECTION_ID = ?", conceptName, zSfContext.getId()));
        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Unable to find a concept. Multiple concepts were found for the same name=" + conceptName + ".");
        }
        return results[0];
    }

    /**
     * deprecated. Please use {@link #deleteByConcept(ZSfContext, String)}
     */
    @Deprecated
    @Override
    public void delete(String conceptName) {
        final SalesforceConcept concept = find(conceptName);
        // A missing concept is ignored rather than reported.
        if (concept != null) {
            ao.delete(concept);
        }
    }

    @Override
    public void deleteByConcept(ZSfContext zSfContext, String conceptName) {
        final SalesforceConcept concept = findBySfAndConcept(zSfContext, conceptName);
        if (concept != null) {
            ao.delete(concept);
        }
    }

    @Override
    public void removeAll() {
        // One SQL delete of every row with a positive ID, across all connections.
        ao.deleteWithSQL(SalesforceConcept.class, "ID > ?", 0);
    }

    @Override
    public void deleteAll(ZSfContext zSfContext) {
        // Removes only this connection's concepts, without loading entities.
        ao.deleteWithSQL(SalesforceConcept.class, "SALESFORCE_CONNECTION_ID = ?", zSfContext.getId());
    }

    @Override
    public void updateSalesforceConnection(ZCSalesforceConnection connection) {
        // Loads the concepts of every connection and saves each one separately.
        SalesforceConcept[] concepts = ao.find(SalesforceConcept.class);

        for (SalesforceConcept concept : concepts) {
            concept.setSalesforceConnection(connection);
            concept.save();
        }
    }

    /**
     * Public but absent from the interface. It turns a missing name into IllegalArgumentException
     * for the deprecated update methods.
     */
    @Deprecated
    public SalesforceConcept findExistent(String conceptName) {
        final SalesforceConcept concept = find(conceptName);

        if (concept == null) {
            throw new IllegalArgumentException("There isn't a SalesForce concept with name: " + conceptName);
        }

        return concept;
    }

    // Concepts without a numeric order sort last
    private static int parseConceptOrder(SalesforceConcept concept){
        // The value is trimmed, so " 5 " gives 5. Null, blank or non-numeric values such as "a"
        // give Integer.MAX_VALUE.
        String propertiesOrder = concept.getPropertiesOrder();
        if(isBlank(propertiesOrder))
            return Integer.MAX_VALUE;
        try{
            return Integer.parseInt(propertiesOrder.trim());
        } catch (NumberFormatException exception) {
            return Integer.MAX_VALUE;
        }
    }
}
