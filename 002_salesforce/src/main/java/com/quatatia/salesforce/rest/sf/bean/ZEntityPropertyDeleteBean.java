package com.quatatia.salesforce.rest.sf.bean;

import java.util.List;

/**
 * An issue (by id) and the Salesforce objects to unlink from it.
 */
public class ZEntityPropertyDeleteBean {

    private String id;
    private List<ZEntityIdBean> entities;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ZEntityIdBean> getEntities() {
        return entities;
    }

    public void setEntities(List<ZEntityIdBean> entities) {
        this.entities = entities;
    }

}
