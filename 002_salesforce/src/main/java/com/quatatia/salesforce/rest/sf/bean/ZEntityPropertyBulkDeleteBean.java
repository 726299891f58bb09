/*
 * Carries a list of ZEntityPropertyDeleteBean items in one mutable issues property with a plain
 * getter and setter.
 */
package com.quatatia.salesforce.rest.sf.bean;

import java.util.List;

public class ZEntityPropertyBulkDeleteBean {

    private List<ZEntityPropertyDeleteBean> issues;

    public List<ZEntityPropertyDeleteBean> getIssues() {
        return issues;
    }

    public void setIssues(List<ZEntityPropertyDeleteBean> issues) {
        this.issues = issues;
    }
}
