// Stand-in for Jira's ApplicationProperties, JiraHome and JiraBaseUrls: the host's global settings in memory, its home
// folder and its base URLs.
package standin.jira.store;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores every setting as a string in one map, the base URL included, so setting that key changes
 * both URL getters.
 */
public final class Settings implements ApplicationProperties, JiraHome, JiraBaseUrls {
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
        // Only the upload size has a default; other unset keys give null, unlike Jira's shipped
        // defaults.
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

    public String baseUrl() {
        return getString(APKeys.JIRA_BASEURL);
    }

    public String restApi2BaseUrl() {
        return baseUrl() + "/rest/api/2/";
    }
}
