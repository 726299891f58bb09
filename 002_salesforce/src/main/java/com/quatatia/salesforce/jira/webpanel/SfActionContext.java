/*
 * Carries which Salesforce org and which action, link or unlink, a dialog works with, together
 * with the label to show and the search and relationship field maps. The org, action and label are
 * fixed at construction. The two maps start null until the owning action sets them.
 */
package com.quatatia.salesforce.jira.webpanel;

import java.util.Map;

public class SfActionContext {
    
    private final String orgId;
    private final String action;
    private final String actionLabel;
    
    private Map<String,String> searchFields;
    private Map<String,String> relationshipFields;

    public SfActionContext(String orgId, String action,String actionLabel) {
        this.orgId = orgId;
        this.action = action;
        this.actionLabel = actionLabel;
    }

    /**
     * Case-insensitive match against "link", so "Link" or "LINK" also count.
     */
    public boolean isLinkAction() {      
        return this.action.equalsIgnoreCase("link");
    }
    
    /**
     * Any action other than "link", including unexpected values, is treated as unlink.
     */
    public boolean isUnlinkAction() {      
        return !isLinkAction();
    }
   
    public String getOrgId() {
        return orgId;
    }

    public String getAction() {
        return action;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public Map<String, String> getSearchFields() {
        return searchFields;
    }

    public Map<String, String> getRelationshipFields() {
        return relationshipFields;
    }

    public void setSearchFields(Map<String, String> searchFields) {
        this.searchFields = searchFields;
    }

    public void setRelationshipFields(Map<String, String> relationshipFields) {
        this.relationshipFields = relationshipFields;
    }
}
