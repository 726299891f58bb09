// Stand-in for the plug-in framework's PluginAccessor on the host: the enabled module descriptors of Jira's own
// plug-ins, here the activity streams `issues` provider, whose feed Activities builds.
package standin.jira.store;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.spi.ActivityProviderModuleDescriptor;
import java.util.List;

public final class Plugins implements PluginAccessor {
    private final List<Object> descriptors;

    Plugins(Activities activities) {
        descriptors = List.of(new ActivityProviderModuleDescriptor("issues",
                request -> () -> new StreamsFeed(activities.entries(request))));
    }

    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        return descriptors.stream().filter(descriptorClass::isInstance).map(descriptorClass::cast).toList();
    }
}
