/*
 * Contract for storing, finding and removing concept and property name pairs; Active Objects'
 * @Transactional runs each method call inside a database transaction.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;

@Transactional
public interface SfConceptDiffService {

    public SfConceptDiff create(String conceptName, String propertyName);

    public Collection<SfConceptDiff> findByConceptName(String conceptName);

    /**
     * Returns the single row matching both names, or null.
     */
    public SfConceptDiff find(String conceptName, String propertyName);

    public void removeAll();

    public Collection<SfConceptDiff> listAll();

    public void remove(String conceptName, String propertyName);

}
