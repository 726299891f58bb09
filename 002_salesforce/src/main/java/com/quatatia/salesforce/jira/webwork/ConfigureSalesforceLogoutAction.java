/*
 * Web action that accepts only GET requests and does no work, always returning the success result.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

@SuppressWarnings("serial")
@SupportedMethods({ RequestMethod.GET })
public class ConfigureSalesforceLogoutAction extends JiraWebActionSupport {
    
    @Override
    protected String doExecute() throws Exception {
        // This result name selects the view the action mapping renders.
        return "success";
    }
}
