// Stand-in for Jira's ExtendedSystemInfoUtilsImpl: reads the host's settings (standin.jira.store.Settings).
package com.atlassian.jira.util.system;

import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import java.util.Map;
import java.util.TreeMap;

public class ExtendedSystemInfoUtilsImpl implements ExtendedSystemInfoUtils {
    /** The upload limit is a default-backed setting: listed with its default when it was never set. */
    private static final String MAX_UPLOAD = "webwork.multipart.maxSize";

    /**
     * The I18nHelper is dropped here, while Jira's class keeps it to translate the labels and
     * values it reports.
     */
    public ExtendedSystemInfoUtilsImpl(I18nHelper i18nHelper) {
    }

    @Override
    public Map<String, String> getApplicationPropertiesFormatted(String suffix) {
        ApplicationProperties settings = ComponentAccessor.getApplicationProperties();
        Map<String, String> formatted = new TreeMap<>();
        formatted.put(MAX_UPLOAD, settings.getDefaultBackedString(MAX_UPLOAD) + suffix);
        settings.getKeys().forEach(key -> formatted.put(key, settings.getString(key) + suffix));
        return formatted;
    }

    @Override
    public Map<String, String> getProps() {
        return new TreeMap<>();
    }

    @Override
    public Map<Node, Boolean> getClusterNodeInformation() {
        return Map.of();
    }
}
