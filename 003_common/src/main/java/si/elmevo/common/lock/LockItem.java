/*
 * Pairs a Lock with the wall-clock millisecond time it was created or last touched, so callers can
 * see how long it has gone unused.
 */
package si.elmevo.common.lock;

import java.util.concurrent.locks.Lock;

class LockItem {
    private Lock lock;
    private long lastUsageTime;

    LockItem(Lock lock) {
        lastUsageTime = System.currentTimeMillis();
        this.lock = lock;
    }

    public Lock getLock() {
        return lock;
    }

    public void touch() {
        lastUsageTime = System.currentTimeMillis();
    }

    public long getLastUsageTime() {
        return lastUsageTime;
    }

}
