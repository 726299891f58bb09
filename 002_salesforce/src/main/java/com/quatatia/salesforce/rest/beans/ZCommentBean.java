/*
 * Carries one comment as a JAXB "comment" element: the Jira id, the Salesforce id and parent id,
 * and the body text. Field access means JAXB reads and writes the four private fields directly
 * rather than through the accessors.
 */
package com.quatatia.salesforce.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "comment")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZCommentBean {
    
    /**
     * The boxed Long lets an unset Jira id stay null instead of 0.
     */
    private Long jiraId;
    private String salesforceId;
    private String salesforceParentId;
    private String commentBody;
    
    public String getCommentBody() {
        return commentBody;
    }
    
    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }
    
    public String getSalesforceId() {
        return salesforceId;
    }
    
    public void setSalesforceId(String salesforceId) {
        this.salesforceId = salesforceId;
    }
    
    public String getSalesforceParentId() {
        return salesforceParentId;
    }
    
    public void setSalesforceParentId(String salesforceParentId) {
        this.salesforceParentId = salesforceParentId;
    }
    
    public Long getJiraId() {
        return jiraId;
    }
    
    public void setJiraId(Long jiraId) {
        this.jiraId = jiraId;
    }

}
