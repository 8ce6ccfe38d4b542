/*
 * Runs the member side of a shared lock store as a Spring bean. After properties are set it
 * retries the member announcement in the background every 100 ms until it succeeds, and starts a
 * periodic check-in and a periodic cleanup. The cleanup drops Lock objects not requested for
 * lockExpireTime and then asks the subclass to purge expired data. getLockByName keeps one Lock
 * per name in a map guarded by synchronizing on that map, and destroy stops both jobs before the
 * member departs.
 */
package si.elmevo.common.lock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.threads.PeriodicJobStatus;
import si.elmevo.common.threads.ThreadUtil;

public abstract class AbstractExternalLockService implements LockService, InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(AbstractExternalLockService.class);

	protected abstract boolean announceMember();
	protected abstract void departMember();
	protected abstract void checkInMember();
	protected abstract void cleanupExpiredData();
	protected abstract Lock generateLock(String name);

	/**
	 * Defaults: check in every 3 seconds, drop Lock objects unused for 25 hours, run the cleanup
	 * every 6 hours; all values are milliseconds.
	 */
	private long checkInPeriod = TimeUnit.SECONDS.toMillis(3);
	private long lockExpireTime = TimeUnit.HOURS.toMillis(25);
	private long lockCleanupPeriod = TimeUnit.HOURS.toMillis(6);

	private String memberId;
	private PeriodicJobStatus checkInJob = null;
	private PeriodicJobStatus cleanJob = null;
	/**
	 * Cache of Lock objects by name; every access is inside synchronized(locks) because the
	 * cleanup job and callers touch it from different threads.
	 */
	private Map<String, LockItem> locks = new HashMap<>();

	public AbstractExternalLockService() {
		// A fresh random UUID per instance, so each service instance is its own member in the
		// external store.
		this.memberId = UUID.randomUUID().toString();
	}
	
	protected String getMemberId() {
		return memberId;
	}

	/**
	 * How often we reporty in member heart-beat message.
	 * 
	 * @param checkInPeriod
	 */
	public void setCheckInPeriod(long checkInPeriod) {
		this.checkInPeriod = checkInPeriod;
	}

	/**
	 * How soon lock expire.
	 * 
	 * @param lockExpireTime
	 */
	public void setLockExpireTime(long lockExpireTime) {
		this.lockExpireTime = lockExpireTime;
	}
	
	/**
	 * In what periods we check for dead locks.
	 * 
	 * @param lockCleanupPeriod
	 */
	public void setLockCleanupPeriod(long lockCleanupPeriod) {
		this.lockCleanupPeriod = lockCleanupPeriod;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The announcement loop runs apart from the periodic jobs, which start at once, so the
		// first check-ins can run before the member is announced.
		ThreadUtil.runInBackground(
			new Runnable() {
				@Override
				public void run() {
					while(!announceMember()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			},
			true);
		
		this.checkInJob = ThreadUtil.runPeriodicJob(
			checkInPeriod,
			new Runnable() {
				@Override
				public void run() {
					// Every Throwable is caught and logged so a failing check-in round does not
					// escape the job's Runnable.
					try {
						checkInMember();
					} catch (Throwable e) {
						log.error("Error checking in", e);
					}
				}
			},
			true);
		
		this.cleanJob = ThreadUtil.runPeriodicJob(
			lockCleanupPeriod,
			new Runnable() {
				@Override
				public void run() {
					try {
						// Example: with the 25 hour default, an entry whose last touch is more
						// than 25 hours before this run is dropped.
						long timeLimit = System.currentTimeMillis() - lockExpireTime;
						synchronized(locks) {
							// The loop walks a copy of the key set because removing from a HashMap
							// while iterating its own keys throws ConcurrentModificationException.
							for(String name: new LinkedList<String>(locks.keySet())) {
								LockItem lockItem = locks.get(name);
								if (lockItem.getLastUsageTime() < timeLimit) {
									locks.remove(name);
								}
							}
						}
					} catch (Throwable e) {
						log.error("Error cleaning up expired locks", e);
					}

					// Runs even when the map sweep failed, since each part has its own catch.
					try {
						cleanupExpiredData();
					} catch (Throwable e) {
						log.error("Error cleaning up expired data", e);
					}
				}
			},
			true);
	}
	
	@Override
	public void destroy() throws Exception {
		if (checkInJob != null) {
			checkInJob.stop();
		}
		if (cleanJob != null) {
			cleanJob.stop();
		}
		// Runs after both jobs are asked to stop, so the member's data is removed last.
		departMember();
	}

	@Override
	public Lock getLockByName(String name) {
		LockItem lockItem;
		synchronized(locks) {
			lockItem = locks.get(name);
			if (lockItem == null) {
				lockItem = new LockItem(generateLock(name));
				locks.put(name, lockItem);
			}
			// The touch happens under the map lock so the cleanup cannot drop this entry between
			// lookup and use.
			lockItem.touch();
		}
		
		// Repeated calls with the same name return the same Lock instance for as long as the entry
		// stays cached.
		return lockItem.getLock();
	}
}
