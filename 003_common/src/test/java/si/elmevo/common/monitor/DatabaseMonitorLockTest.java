/*
 * Recreates the dmlt_monitor_lock table on the PostgreSQL server named by the test.pg.url system
 * property. It then drives DatabaseMonitorLock through acquire, release and expiry of one monitor
 * called "report". destroy runs in finally.
 */
package si.elmevo.common.monitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** On the PostgreSQL cluster named by test.pg.url, with the table of DatabaseMonitorLock's comment. */
class DatabaseMonitorLockTest {

	/**
	 * Read once when the class loads; it is null if the property is not set.
	 */
	private static final String URL = System.getProperty("test.pg.url");

	@Test
	void monitorIsExclusiveUntilReleasedOrExpired() throws Exception {
		// Connects as postgres with a null password and drops any earlier table, so every run
		// starts with no monitor rows.
		try (Connection connection = DriverManager.getConnection(URL, "postgres", null); Statement statement = connection.createStatement()) {
			statement.execute("drop table if exists dmlt_monitor_lock");
			statement.execute("CREATE TABLE dmlt_monitor_lock (MonitorName VARCHAR(255) NOT NULL, LockDeadline TIMESTAMP, CreatedAt TIMESTAMP NOT NULL,"
					+ " MachineIp4 VARCHAR(50), MachineIp6 VARCHAR(50), MachineHostname VARCHAR(255), MachineName VARCHAR(255), ProcessName VARCHAR(255),"
					+ " PRIMARY KEY (MonitorName))");
		}
		DatabaseMonitorLock monitorLock = new DatabaseMonitorLock();
		monitorLock.setDriver("org.postgresql.Driver");
		monitorLock.setUrl(URL);
		monitorLock.setUsername("postgres");
		monitorLock.setTable("dmlt_monitor_lock");
		monitorLock.setMonitorAcquireSleepTime(50);
		monitorLock.afterPropertiesSet();
		try {
			monitorLock.acquireMonitor("report");
			assertFalse(monitorLock.isMonitorFree("report"));
			// The monitor is held, so a second acquire with the 200 argument is expected to throw
			// MonitorLockException.
			assertThrows(MonitorLockException.class, () -> monitorLock.acquireMonitor("report", 200));
			monitorLock.releaseMonitor("report");
			assertTrue(monitorLock.isMonitorFree("report"));

			// A deadline one second in the past is expected to leave the monitor free at once.
			monitorLock.acquireMonitor("report", new Date(System.currentTimeMillis() - 1000));
			assertTrue(monitorLock.isMonitorFree("report"));
			// After the expired hold, the monitor can be taken again, and it then reads as not
			// free.
			monitorLock.acquireMonitor("report", 200);
			assertFalse(monitorLock.isMonitorFree("report"));
		} finally {
			monitorLock.destroy();
		}
	}
}
