package com.quatatia.salesforce.rest.sf.bean;

import java.util.List;

/**
 * A Salesforce object (by id), its JSON content and the issues it is linked to.
 */
public class ZEntityPropertyUpsertBean {

    private String id;
    private String json;
    private List<String> relatedIssueIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<String> getRelatedIssueIds() {
        return relatedIssueIds;
    }

    public void setRelatedIssueIds(List<String> relatedIssueIds) {
        this.relatedIssueIds = relatedIssueIds;
    }

}
