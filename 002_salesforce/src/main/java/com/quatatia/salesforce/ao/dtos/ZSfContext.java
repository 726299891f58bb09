/*
 * Immutable value holding an id, an org id and an org alias, which the settings service takes to
 * pick the settings row it acts on.
 */
package com.quatatia.salesforce.ao.dtos;

public class ZSfContext {

    private final int id;
    private final String orgId;
    private final String orgAlias;

    public ZSfContext(final int id, final String orgId, final String orgAlias) {
        this.id = id;
        this.orgId = orgId;
        this.orgAlias = orgAlias;
    }

    public int getId() {
        return id;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

}
