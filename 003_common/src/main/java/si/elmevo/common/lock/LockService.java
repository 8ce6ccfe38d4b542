package si.elmevo.common.lock;

import java.util.concurrent.locks.Lock;

/**
 * Provider of Lock objects by names.
 *
 * @see HazelcastLockService
 */
public interface LockService {

    /**
     * Returns a Lock object for a given name.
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
     * @param name
     *            Name of the lock
     *
     * @return Lock
     */
    public Lock getLockByName(String name);
}
