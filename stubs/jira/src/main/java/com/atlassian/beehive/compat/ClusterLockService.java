// Stand-in for beehive's ClusterLockService: the cluster lock of a name (standin.jira.store.JvmClusterLocks).
package com.atlassian.beehive.compat;

public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
