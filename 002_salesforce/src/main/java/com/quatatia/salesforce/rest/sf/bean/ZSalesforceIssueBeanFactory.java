/*
 * Builds issue beans that link a Salesforce entity ID to an issue key, with an optional self URI.
 */
package com.quatatia.salesforce.rest.sf.bean;

import com.quatatia.salesforce.ao.IssueSalesforce;

import java.net.URI;

public class ZSalesforceIssueBeanFactory
{
    public ZSalesforceIssueBean create(IssueSalesforce sfIssue)
    {
    	ZSalesforceIssueBean issueBean = new ZSalesforceIssueBean();
    	issueBean.setEntityId(sfIssue.getSalesforceId());
    	issueBean.setIssueKey(sfIssue.getIssueKey());

        return issueBean;
    }
    
    /**
     * Reuses create for the two shared fields, so any field added there also appears in this bean.
     */
    public ZSalesforceIssueBean createWithURI(IssueSalesforce sfIssue, URI selfUri) {
    	ZSalesforceIssueBean sfIssueBean = create(sfIssue);
    	sfIssueBean.setSelf(selfUri);
    	return sfIssueBean;
    }

}
