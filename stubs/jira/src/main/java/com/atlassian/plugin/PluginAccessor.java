// Stand-in for the plug-in framework's PluginAccessor: the installed plug-ins and their modules.
package com.atlassian.plugin;

public interface PluginAccessor {
}
