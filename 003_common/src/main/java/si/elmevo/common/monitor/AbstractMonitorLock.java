/*
 * Implements the MonitorLock operations on top of four abstract storage primitives. acquireMonitor
 * polls: it purges expired locks, tries to add its own, and sleeps between failed tries until it
 * succeeds or the optional wait limit passes. releaseMonitor and isMonitorFree map directly onto
 * removeLock and getLockStatus.
 */
package si.elmevo.common.monitor;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of the {@link MonitorLock} interface.
 *
 */
public abstract class AbstractMonitorLock implements MonitorLock {

    private static final Logger log = LoggerFactory.getLogger(AbstractMonitorLock.class);

    private long monitorAcquireSleepTime = 500; // 500ms

    /**
     * Sets sleep time between tries for acquiring monitor.
     * <p>
     * Default is 500ms.
     * </p>
     *
     * @param monitorAcquireSleepTime
     *            Sleep time between tries for acquiring monitor.
     */
    public void setMonitorAcquireSleepTime(long monitorAcquireSleepTime) {
        this.monitorAcquireSleepTime = monitorAcquireSleepTime;
    }

    @Override
    public void acquireMonitor(String monitor) throws MonitorLockException {
        // A maxWaitTime of -1 means no wait limit, and a null deadline means the lock does not
        // expire.
        acquireMonitor(monitor, null, -1);
    }

    @Override
    public void acquireMonitor(String monitor, long maxWaitTime) throws MonitorLockException {
        acquireMonitor(monitor, null, maxWaitTime);
    }

    @Override
    public void acquireMonitor(String monitor, Date lockDeadline) throws MonitorLockException {
        acquireMonitor(monitor, lockDeadline, -1);
    }

    @Override
    public void acquireMonitor(String monitor, Date lockDeadline, long maxWaitTime) throws MonitorLockException {

        if (log.isTraceEnabled()) {
            log.trace("Acquiring monitor lock [{}] with deadline [{}] with acquire timeout of [{}]ms", monitor, lockDeadline, maxWaitTime);
        }

        long waitUntil = -1;

        // Any negative maxWaitTime leaves waitUntil at -1, so retries never stop. With maxWaitTime
        // 1200 and the default 500ms sleep, tries run at about 0, 500, 1000 and 1500ms, and the
        // exception follows the fourth failure.
        if (maxWaitTime >= 0) {
            waitUntil = System.currentTimeMillis() + maxWaitTime;
        }

        while (true) {

            // Purging first lets a lock whose deadline has passed be replaced in the same try.
            removeExpiredLocks();

            // addLock must return true only when this call created the lock; false leads to
            // another try.
            if (addLock(monitor, lockDeadline)) {
                return;
            } else {
                if (waitUntil >= 0) {
                    if (waitUntil < System.currentTimeMillis()) {
                        throw new MonitorLockException("Couldn't acquire monitor lock in given time");
                    }
                }
                try {
                    Thread.sleep(monitorAcquireSleepTime);
                } catch (Exception e) {
                }
            }

        }

    }

    @Override
    public void releaseMonitor(String monitor) throws MonitorLockException {
        removeLock(monitor);
    }

    @Override
    public boolean isMonitorFree(String monitor) throws MonitorLockException {

        LockStatus lockStatus = getLockStatus(monitor);

        if (lockStatus == null) {
            return true;
        }

        Date date = lockStatus.getLockDeadline();
        if (date == null) {
            // A lock with no deadline stays taken until released. One whose deadline has passed
            // counts as free even if its entry has not been removed yet.
            return false;
        }
        return (date.getTime() < System.currentTimeMillis());

    }

    public abstract boolean addLock(String monitor, Date lockDeadline);

    public abstract void removeLock(String monitor);

    public abstract void removeExpiredLocks();

    public abstract LockStatus getLockStatus(String monitor);

}
