// Stand-in for beehive-compat's ClusterLockServiceFactory: hands out the host's ClusterLockService.
package com.atlassian.beehive.compat;

public interface ClusterLockServiceFactory {
    ClusterLockService getClusterLockService();
}
