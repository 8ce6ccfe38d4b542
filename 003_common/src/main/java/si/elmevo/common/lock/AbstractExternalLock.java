/*
 * Implements the standard Lock interface over an external lock record reached through six abstract
 * hooks. Every acquire method first asks LockContext whether the name is already held in the
 * current context and returns at once if so. Otherwise it clears an expired holder once, then
 * loops: if isLocked says the record is free it tries acquireLock, records the name in LockContext
 * on success, or else calls waitUntilNextTry. unlock deletes the external record only when
 * LockContext.removeLock returns true, and conditions are not supported.
 */
package si.elmevo.common.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public abstract class AbstractExternalLock implements Lock {
	protected abstract void clearExpiredLock();
	protected abstract boolean isLocked();
	protected abstract boolean acquireLock() throws InterruptedException;
	protected abstract void cancelLock();
	protected abstract void removeLock();
	protected abstract void waitUntilNextTry(long maxWaitTime) throws InterruptedException;
	
	private String name;
	
	public AbstractExternalLock(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public void lock() {
		if (LockContext.initOrAddLock(name)) {
			return;	// locked within the same thread/transaction
		}
		
		clearExpiredLock();
		
		// Interrupts from acquireLock and from the wait are caught and the loop goes on, so lock()
		// returns only once the lock is acquired.
		for(;;) {
			if (!isLocked()) {
				try {
					if (acquireLock()) {
						LockContext.addLock(name);
						return;
					}
				} catch (InterruptedException ee) {
				}
			}
			
			try {
				// wait for the end of collision
				waitUntilNextTry(0);
			} catch (InterruptedException ee) {
			}
		}
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		if (LockContext.initOrAddLock(name)) {
			return;	// locked within the same thread/transaction
		}
		
		clearExpiredLock();
		
		try {
			for(;;) {
				// Thread.interrupted() clears the flag while checking it, so an interrupt raised
				// before or between tries ends the loop with InterruptedException.
				if (Thread.interrupted()) {
		            throw new InterruptedException();
		        }
				
				if (!isLocked()) {
					if (acquireLock()) {
						LockContext.addLock(name);
						return;
					}
				}
				
				// wait for the end of collision
				waitUntilNextTry(0);
			}
		} catch (InterruptedException e) {
			// cancelLock runs before the interrupt is rethrown so the subclass can undo any
			// partial attempt.
			cancelLock();
			throw e;
		}
	}

	@Override
	public boolean tryLock() {
		if (LockContext.initOrAddLock(name)) {
			return true;	// locked within the same thread/transaction
		}
		
		clearExpiredLock();
		
		try {
			if (!isLocked()) {
				if (acquireLock()) {
					LockContext.addLock(name);
					return true;	// locked: be carefull to check it in logic.
				}
			}
		} catch (InterruptedException ee) {
		}
		
		// Reached when the record was held or the insert failed; a single attempt is made with no
		// waiting.
		cancelLock();
		return false;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		if (LockContext.initOrAddLock(name)) {
			return true;	// locked within the same thread/transaction
		}
		
		// The deadline is taken before clearExpiredLock runs, so that cleanup counts against the
		// allowed time.
		long waitUntil = System.currentTimeMillis() + unit.toMillis(time);
		
		clearExpiredLock();
		
		try {
			for(;;) {
		        if (Thread.interrupted()) {
		            throw new InterruptedException();
		        }
				
				if (!isLocked()) {
					if (acquireLock()) {
						LockContext.addLock(name);
						return true;	// locked: be carefull to check it in logic.
					}
				}
				
				// The deadline is checked only after a failed attempt, so even time 0 makes one
				// try; e.g. with 2 seconds allowed and a first miss after 500 ms, maxWaitTime is
				// 1500 and the wait is capped at that.
				long maxWaitTime = waitUntil - System.currentTimeMillis();
				if (maxWaitTime <= 0) {
			    	cancelLock();
					return false;
				}
				
				// wait for the end of collision
				waitUntilNextTry(maxWaitTime);
			}
		} catch (InterruptedException e) {
			cancelLock();
			throw e;
		}
	}
	
	@Override
	public void unlock() {
		if (LockContext.removeLock(name)) {
			removeLock();
		}
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException("Not jet implemented");
	}
}
