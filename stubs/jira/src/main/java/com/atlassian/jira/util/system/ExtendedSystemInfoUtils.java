// Stand-in for Jira's ExtendedSystemInfoUtils: the system information page's figures (only the settings are called).
package com.atlassian.jira.util.system;

import com.atlassian.jira.cluster.Node;
import java.util.Map;

public interface ExtendedSystemInfoUtils {
    /** The application's settings by key, each value followed by the suffix. */
    Map<String, String> getApplicationPropertiesFormatted(String suffix);

    /** The system's properties; "Cluster Node Id" only on a cluster node (the stand-in lists none: it is no cluster). */
    Map<String, String> getProps();

    /** The cluster's nodes and whether each is alive (none: the stand-in is no cluster). */
    Map<Node, Boolean> getClusterNodeInformation();
}
