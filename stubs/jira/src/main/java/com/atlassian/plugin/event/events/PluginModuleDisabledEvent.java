// Stand-in for the plug-in framework's PluginModuleDisabledEvent (the stand-in host never publishes it).
package com.atlassian.plugin.event.events;

public class PluginModuleDisabledEvent {
}
