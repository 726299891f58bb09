// Stand-in for Jira's SimpleLinkManager: the web items of a menu section.
package com.atlassian.jira.plugin.webfragment;

public interface SimpleLinkManager {
}
