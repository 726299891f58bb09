// Stand-in for activity streams' ActivityProviderModuleDescriptor: an activity provider module, its key and provider.
package com.atlassian.streams.spi;

public class ActivityProviderModuleDescriptor {
    private final String key;
    private final StreamsActivityProvider module;

    public ActivityProviderModuleDescriptor(String key, StreamsActivityProvider module) {
        this.key = key;
        this.module = module;
    }

    public String getKey() {
        return key;
    }

    public StreamsActivityProvider getModule() {
        return module;
    }
}
