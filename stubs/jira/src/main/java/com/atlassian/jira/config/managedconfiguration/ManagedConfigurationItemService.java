// Stand-in for Jira's ManagedConfigurationItemService: which configuration items apps lock (none in the stand-in).
package com.atlassian.jira.config.managedconfiguration;

public interface ManagedConfigurationItemService {
}
