/*
 * Declares how to obtain the server id and check a given one, with both able to fail.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.jira.exceptions.ZJiraIdentityServiceException;

public interface ZJiraIdentityService {
	public String getServerId() throws ZJiraIdentityServiceException;
	
	public boolean validateServerId(String serverId)throws ZJiraIdentityServiceException;
}
