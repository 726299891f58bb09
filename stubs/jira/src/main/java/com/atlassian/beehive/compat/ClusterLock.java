// Stand-in for beehive's ClusterLock: a lock held across the cluster; on the single-node stand-in a JVM lock.
package com.atlassian.beehive.compat;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
