// Stand-in for Jira's GenericConfigManager: the store of custom field configuration values (none are read here).
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager {
}
