package si.elmevo.common.monitor;

import java.util.Date;

/**
 * Distributes lock by name.
 *
 */
public interface MonitorLock {

    /**
     * Tries to lock monitor without deadline and time limit to aquire lock.
     *
     * @param monitor
     *                Name of the monitor
     */
    public void acquireMonitor(String monitor) throws MonitorLockException;

    /**
     * Tries to lock monitor without deadline and with defined time limit to aquire lock.
     *
     * @param monitor
     *                 Name of the monitor
     * @param maxWaitTime
     *                 Max wait time to aquire lock in ms
     */
    public void acquireMonitor(String monitor, long maxWaitTime) throws MonitorLockException;

    /**
     * Tries to lock monitor with defined deadline and without time limit to aquire lock.
     *
     * @param monitor
     *                 Name of the monitor
     * @param lockDeadline
     *                 Date deadline for the lock
     */
    public void acquireMonitor(String monitor, Date lockDeadline) throws MonitorLockException;

    /**
     * Tries to lock monitor with defined deadline and defined time limit to aquire lock.
     *
     * @param monitor
     *                 Name of the monitor
     * @param lockDeadline
     *                 Date deadline for the lock
     * @param maxWaitTime
     *                 Max wait time to aquire lock in ms
     */
    public void acquireMonitor(String monitor, Date lockDeadline, long maxWaitTime) throws MonitorLockException;

    /**
     * Release lock for given monitor.
     *
     * @param monitor
     *              Name of the monitor
     */
    public void releaseMonitor(String monitor) throws MonitorLockException;

    /**
     * Returns true if monitor is currently free (not locked).
     *
     * @param monitor
     *              Name of the monitor
     *
     * @return True if monitor is currently free
     */
    public boolean isMonitorFree(String monitor) throws MonitorLockException;

}
