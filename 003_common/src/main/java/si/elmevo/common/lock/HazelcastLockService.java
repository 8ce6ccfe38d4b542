package si.elmevo.common.lock;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.springframework.beans.factory.InitializingBean;

/**
 * LockService implementation using a Hazelcast cluster.
 * <p>
 * See <a href="https://hazelcast.com/">https://hazelcast.com/</a>
 * <p>
 * Locks returned should be released in a finally block:
 * </p>
 *
 * <pre>
 * Lock lock = lockService.getLockByName("myLock");
 * lock.lock();
 * try {
 *     // code here
 * } finally {
 *     lock.unlock();
 * }
 * </pre>
 *
 * @see Lock
 */
public class HazelcastLockService implements LockService, InitializingBean {

    /**
     * Prepended to every requested name, so "myLock" becomes the cluster lock
     * "lockService.myLock". Services with different prefixes never share a lock.
     */
    private String namePrefix = "lockService.";

    private HazelcastInstance hazelcastInstance;

    /**
     * Set prefix for all locks.
     *
     * @param namePrefix
     *            Prefix for all locks
     */
    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    /**
     * Returns prefix for all locks.
     *
     * @return Prefix for all locks
     */
    public String getNamePrefix() {
        return namePrefix;
    }

    /**
     * Set Hazelcast instance
     *
     * @param hazelcastInstance
     *            Hazelcast instance
     */
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Returns Hazelcast instance.
     *
     * @return Hazelcast instance
     */
    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // Fails bean initialization when no instance was injected, instead of failing on the first
        // getLockByName call.
        if (hazelcastInstance == null) {
            throw new IllegalArgumentException(
                    "Property 'hazelcastInstance' is requied");
        }

    }

    @Override
    public Lock getLockByName(String name) {
        // The lock is looked up in the cluster by its full name on every call, so equal names from
        // any member give the same distributed lock.
        return hazelcastInstance.getLock(namePrefix + name);
    }

}
