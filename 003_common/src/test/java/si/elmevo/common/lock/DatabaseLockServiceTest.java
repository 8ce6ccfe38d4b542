/*
 * Runs the database lock service against PostgreSQL, with the lock and member tables rebuilt empty
 * before any test. Each service is built by the same helper, which differs only in the members
 * table name. Two services that share the tables are checked for exclusion and for per-holder
 * reentrancy. One test renames the locks table while a lock is held, so that unlock fails. Another
 * checks the error raised when the members table name is null.
 */
package si.elmevo.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** On the PostgreSQL cluster named by test.pg.url, with the tables of DatabaseLockService's comment. */
class DatabaseLockServiceTest {

	/**
	 * Shared by the setup, by every service and by the statements that change the schema.
	 */
	private static final PGSimpleDataSource DATA_SOURCE = new PGSimpleDataSource();

	@BeforeAll
	static void createTables() throws Exception {
		DATA_SOURCE.setURL(System.getProperty("test.pg.url"));
		DATA_SOURCE.setUser("postgres");
		try (Connection connection = DATA_SOURCE.getConnection(); Statement statement = connection.createStatement()) {
			// Dropping first means each run starts with no rows left over from an earlier run.
			statement.execute("drop table if exists dlst_locks, dlst_lockmembers");
			statement.execute("create table dlst_locks (lockname char(200) primary key, lockedat timestamp, memberid char(40))");
			statement.execute("create index dlst_locks_memberid_i on dlst_locks (memberid)");
			statement.execute("create index dlst_locks_lockedat_i on dlst_locks (lockedat)");
			statement.execute("create table dlst_lockmembers (memberid char(40) primary key, lastcheckin timestamp)");
			statement.execute("create index dlst_lockmembers_i on dlst_lockmembers (lastcheckin)");
		}
	}

	private static DatabaseLockService lockService(String membersTableName) throws Exception {
		DatabaseLockService lockService = new DatabaseLockService();
		lockService.setDataSource(DATA_SOURCE);
		lockService.setLocksTableName("dlst_locks");
		// Passing null here triggers the check tested in membersTableNameIsRequired.
		lockService.setMembersTableName(membersTableName);
		lockService.afterPropertiesSet();
		return lockService;
	}

	@Test
	void lockIsExclusiveAcrossServicesAndReentrantForItsHolder() throws Exception {
		DatabaseLockService first = lockService("dlst_lockmembers");
		DatabaseLockService second = lockService("dlst_lockmembers");
		// the lock count is kept per thread, so the other service is asked from another thread
		ExecutorService otherThread = Executors.newSingleThreadExecutor();
		try {
			Lock held = first.getLockByName("job");
			Lock other = second.getLockByName("job");

			// Two tryLock calls on the holder's thread succeed, so the holder's count becomes 2.
			assertTrue(held.tryLock());
			assertTrue(held.tryLock());
			// The cast makes submit take a Callable, so get returns tryLock's result; without it
			// other::tryLock also fits the Runnable overload.
			assertFalse(otherThread.submit((Callable<Boolean>) other::tryLock).get());
			held.unlock();
			// The count is back to 1, so the row is still held and the other service still fails.
			assertFalse(otherThread.submit((Callable<Boolean>) other::tryLock).get());
			held.unlock();
			// The second unlock brings the count to 0, which frees the lock for the other service.
			assertTrue(otherThread.submit((Callable<Boolean>) other::tryLock).get());
			// Unlock runs on the same thread that took the lock, since the count is kept per
			// thread.
			otherThread.submit(other::unlock).get();
		} finally {
			otherThread.shutdown();
			first.destroy();
			second.destroy();
		}
	}

	@Test
	void unlockFailsWhenTheLockRowCannotBeDeleted() throws Exception {
		DatabaseLockService lockService = lockService("dlst_lockmembers");
		try (Connection connection = DATA_SOURCE.getConnection(); Statement statement = connection.createStatement()) {
			Lock lock = lockService.getLockByName("unlocked");
			assertTrue(lock.tryLock());
			// Without the locks table, the delete that unlock performs cannot run.
			statement.execute("alter table dlst_locks rename to dlst_locks_away");
			try {
				assertThrows(RuntimeException.class, lock::unlock);
			} finally {
				// Renaming the table back in finally keeps the table for the other tests even when
				// the assertion fails.
				statement.execute("alter table dlst_locks_away rename to dlst_locks");
			}
		} finally {
			lockService.destroy();
		}
	}

	@Test
	void membersTableNameIsRequired() {
		// The whole message text is compared exactly, as the service builds it.
		assertEquals("Property 'membersTableName' is requied",
				assertThrows(IllegalArgumentException.class, () -> lockService(null)).getMessage());
	}
}
