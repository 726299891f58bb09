// Stand-in for the Atlassian plug-in framework's Plugin: a loaded plug-in, known by its key.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
