// Stand-in for Jira's ApplicationProperties and JiraHome: the host's global settings in memory and its home folder.
package standin.jira.store;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings implements ApplicationProperties, JiraHome {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String> defaults = Map.of("webwork.multipart.maxSize", "10485760");
    private final Path home;

    public Settings(Path home, String baseUrl) {
        this.home = home;
        values.put(APKeys.JIRA_BASEURL, baseUrl);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getDefaultBackedString(String key) {
        return values.getOrDefault(key, defaults.get(key));
    }

    public String getText(String key) {
        return values.get(key);
    }

    public boolean getOption(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public Collection<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    /** A null value removes the setting, as in Jira. */
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setText(String key, String value) {
        setString(key, value);
    }

    /** Sets an on/off setting. */
    public void setOption(String key, boolean value) {
        values.put(key, String.valueOf(value));
    }

    public String getHomePath() {
        return home.toString();
    }

    public String getLocalHomePath() {
        return home.toString();
    }
}
