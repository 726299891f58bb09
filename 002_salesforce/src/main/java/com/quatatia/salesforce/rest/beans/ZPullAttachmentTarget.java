package com.quatatia.salesforce.rest.beans;

/**
 * An issue (by key) to pull a Salesforce attachment into, with the token that signs the request.
 */
public class ZPullAttachmentTarget {

    private String key;
    private String token;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
