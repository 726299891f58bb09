package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;
import java.util.Set;

import net.java.ao.EntityStreamCallback;

@Deprecated
@Transactional
public interface SalesforceEntityService {

    int count();
    SalesforceEntity find(String salesforceId);
    void removeAll();

    /**
     * Returns null when an entity with this Salesforce id already exists.
     */
    SalesforceEntity create(String salesforceId, String value, String url, SalesforceConcept type, String jsonContent);
    SalesforceEntity[] findAll(String salesforceId);
    /**
     * The first entity whose value (the case number of a Case) equals the given one, or null.
     */
    SalesforceEntity findByValue(String value);
    /**
     * Rewrites value, url, type and JSON content of the entity; does nothing when it is missing.
     */
    void update(String salesforceId, String value, String url, SalesforceConcept type, String jsonContent);
    void delete(String salesforceId);
    /**
     * Names of the fields of the given JSON whose values differ from the stored JSON content. Empty
     * when the entity is missing.
     */
    Set<String> getChangedFields(String salesforceId, String jsonContent);
    /**
     * Marks the entity as no longer accessible in Salesforce, to be removed later.
     */
    void toBeDeleted(String salesforceId);
    int countByToBeDeleted();
    Collection<SalesforceEntity> listAllToBeDeleted();
    int countByConcept(SalesforceConcept concept);
    void streamAll(EntityStreamCallback<SalesforceEntity, Integer> streamCallback);
    void streamAllByConcept(SalesforceConcept concept, EntityStreamCallback<SalesforceEntity, Integer> streamCallback);
}
