// Stand-in for Jira's SystemInfoUtils: taken by the plug-in's AO services, which call none of its members.
package com.atlassian.jira.util.system;

public interface SystemInfoUtils {
}
