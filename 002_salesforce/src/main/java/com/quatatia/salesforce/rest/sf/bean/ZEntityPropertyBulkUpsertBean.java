/*
 * Carries a list of ZEntityPropertyUpsertBean items in one mutable entities property with a plain
 * getter and setter.
 */
package com.quatatia.salesforce.rest.sf.bean;

import java.util.List;

public class ZEntityPropertyBulkUpsertBean {

    private List<ZEntityPropertyUpsertBean> entities;

    public List<ZEntityPropertyUpsertBean> getEntities() {
        return entities;
    }

    public void setEntities(List<ZEntityPropertyUpsertBean> entities) {
        this.entities = entities;
    }
}
