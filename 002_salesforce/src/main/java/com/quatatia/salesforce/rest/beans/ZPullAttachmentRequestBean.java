/*
 * Plain bean with no binding annotations: one source item (id, name, content type, object name)
 * and the list of targets it goes to. Every field is null until its setter runs.
 */
package com.quatatia.salesforce.rest.beans;

import java.util.List;

/**
 * A Salesforce attachment or file to pull into the issues of its targets.
 */
public class ZPullAttachmentRequestBean {

    private String id;
    private String name;
    private String contentType;
    private String sObjectName;
    private List<ZPullAttachmentTarget> targets;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The accessors are named getsObjectName and setsObjectName, so a binder that works from
     * JavaBeans accessors sees the property as sObjectName; renaming them changes that name.
     */
    public String getsObjectName() {
        return sObjectName;
    }

    public void setsObjectName(String sObjectName) {
        this.sObjectName = sObjectName;
    }

    public List<ZPullAttachmentTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<ZPullAttachmentTarget> targets) {
        this.targets = targets;
    }

}
