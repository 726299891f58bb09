// Stand-in for Jira's cluster Node: one node of a Data Center cluster, by its id.
package com.atlassian.jira.cluster;

public interface Node {
    String getNodeId();
}
