/*
 * Active Objects entity for table zc_relationship, linking an issue, by key and id, to an entity
 * id, with a created-from flag and two not-imported flags.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zc_relationship")
public interface ZCRelationship extends Entity {

    @NotNull
    String getIssueKey();

    void setIssueKey(String issueKey);

    long getIssueId();

    void setIssueId(long issueId);

    @NotNull
    String getEntityId();

    void setEntityId(String entityId);

    @NotNull
    Boolean isCreatedFrom();

    void setCreatedFrom(Boolean createdFrom);

    /**
     * The service counts a row as not processed while this flag and CREATED_FROM_NOT_IMPORTED are
     * both NULL.
     */
    boolean isNotImported();

    void setNotImported(boolean notImported);

    boolean isCreatedFromNotImported();

    void setCreatedFromNotImported(boolean createdFromNotImported);
}
