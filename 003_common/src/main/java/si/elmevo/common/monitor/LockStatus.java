/*
 * Carries the deadline of a held lock, as returned by getLockStatus.
 * AbstractMonitorLock.isMonitorFree treats a null status as free, a null deadline as held with no
 * end, and a past deadline as free.
 */
package si.elmevo.common.monitor;

import java.io.Serializable;
import java.util.Date;

/**
 * Information that describes whether the lock is active, and until when.
 *
 */
public class LockStatus implements Serializable {

    private static final long serialVersionUID = -8541952220943613061L;

    private Date lockDeadline;

    public LockStatus() {
    }

    public LockStatus(Date lockDeadline) {
        this.lockDeadline = lockDeadline;
    }

    public Date getLockDeadline() {
        return lockDeadline;
    }

    public void setLockDeadline(Date lockDeadline) {
        this.lockDeadline = lockDeadline;
    }

    @Override
    public String toString() {
        return "LockStatus [lockDeadline=" + lockDeadline + "]";
    }

}
