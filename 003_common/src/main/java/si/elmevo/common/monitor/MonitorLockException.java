/*
 * Unchecked exception, so callers need not catch it; AbstractMonitorLock throws it when a monitor
 * cannot be acquired within maxWaitTime.
 */
package si.elmevo.common.monitor;

/**
 * Exception used when locking monitors.
 *
 */
public class MonitorLockException extends RuntimeException {

    private static final long serialVersionUID = 7612104607737867704L;

    public MonitorLockException() {
    }

    public MonitorLockException(String message) {
        super(message);
    }

    public MonitorLockException(Throwable cause) {
        super(cause);
    }

    public MonitorLockException(String message, Throwable cause) {
        super(message, cause);
    }

}
