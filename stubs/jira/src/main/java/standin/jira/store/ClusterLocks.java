// Stand-in for beehive's cluster locks: the stand-in is a single node, so a cluster lock is a JVM lock of that name.
package standin.jira.store;

import com.atlassian.beehive.compat.ClusterLock;
import com.atlassian.beehive.compat.ClusterLockService;
import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class ClusterLocks implements ClusterLockServiceFactory, ClusterLockService {
    private static final class JvmLock extends ReentrantLock implements ClusterLock {
    }

    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    public ClusterLockService getClusterLockService() {
        return this;
    }

    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new JvmLock());
    }
}
