package com.quatatia.salesforce.rest.sf.bean;

/**
 * A Salesforce object id in a request body.
 */
public class ZEntityIdBean {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
