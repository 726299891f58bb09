// Stand-in for Jira's ApplicationProperties: the host's global settings (standin.jira.store.Settings keeps them).
package com.atlassian.jira.config.properties;

import java.util.Collection;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);

    String getText(String key);

    boolean getOption(String key);

    Collection<String> getKeys();

    void setString(String key, String value);

    void setText(String key, String value);
}
