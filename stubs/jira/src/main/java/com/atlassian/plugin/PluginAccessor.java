// Stand-in for the plug-in framework's PluginAccessor: the installed plug-ins and their modules (the module
// descriptors of the enabled plug-ins).
package com.atlassian.plugin;

import java.util.List;

public interface PluginAccessor {
    <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass);
}
