/*
 * Carries four strings for an issue comment: issue id, issue key, comment id and body. They are
 * set once in the constructor and read through getters, and with no setters they cannot change
 * afterwards.
 */
package com.quatatia.salesforce.service.beans;

public class ZIssueCommentBean {

    private String issueId;
    private String issueKey;
    private String issueCommentId;
    private String body;

    public ZIssueCommentBean(String issueId, String issueKey, String issueCommentId, String body) {
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.issueCommentId = issueCommentId;
        this.body = body;
    }

    public String getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getIssueCommentId() {
        return issueCommentId;
    }

    public String getBody() {
        return body;
    }
}
