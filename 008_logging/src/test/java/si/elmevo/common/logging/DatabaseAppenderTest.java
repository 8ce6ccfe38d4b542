/*
 * Checks that DatabaseAppender writes one log event as a row in a PostgreSQL table. The row must
 * carry the event's date, thread, category, level, message, caller location, host name, machine
 * name and process name. The table is dropped and recreated first, so the poll can only find this
 * test's row. The database URL comes from the test.pg.url system property.
 */
package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class DatabaseAppenderTest {
	private static final String URL = System.getProperty("test.pg.url");
	private static final String TABLE = "DatabaseAppenderTest_logs";

	@Test
	void rowLandsInLogTable() throws Exception {
		DatabaseAppender appender = new DatabaseAppender();
		Logger logger = Logger.getLogger("database.test");
		try (Connection connection = DriverManager.getConnection(URL, "postgres", null);
				Statement statement = connection.createStatement()) {
			statement.execute("drop table if exists " + TABLE);
			// Id is a bigserial, so the database numbers rows itself; the other columns are the
			// ones the assertions below read back.
			statement.execute("create table " + TABLE + " (Id bigserial primary key, EventDate timestamp,"
					+ " ThreadName varchar(255), Category varchar(255), LogLevel varchar(255), Message text,"
					+ " Throwable text, LocationClassName text, LocationMethodName text, LocationLineNumber text,"
					+ " MachineIp4 varchar(255), MachineIp6 varchar(255), MachineHostname varchar(255),"
					+ " MachineName varchar(255), ProcessName varchar(255))");

			appender.setDriver("org.postgresql.Driver");
			appender.setUrl(URL);
			appender.setUsername("postgres");
			appender.setTable(TABLE);
			appender.setMachineName("node-1");
			// The settings take effect only when activateOptions runs, so it comes after every
			// setter and before the appender is attached.
			appender.activateOptions();
			logger.addAppender(appender);
			logger.info("order 7 stored");

			ResultSet row = null;
			// The row may appear after info returns, so the table is polled every 100 ms for up to
			// 200 tries, about 20 seconds. The row is reset to null on each miss, so assertNotNull
			// fails when nothing arrives.
			for (int i = 0; i < 200; i++) {
				Thread.sleep(100);
				row = statement.executeQuery("select * from " + TABLE);
				if (row.next()) {
					break;
				}
				row = null;
			}
			assertNotNull(row);
			assertNotNull(row.getTimestamp("EventDate"));
			assertEquals(Thread.currentThread().getName(), row.getString("ThreadName"));
			assertEquals("database.test", row.getString("Category"));
			assertEquals("INFO", row.getString("LogLevel"));
			assertEquals("order 7 stored", row.getString("Message"));
			// An event without a throwable gives an empty string here, not SQL null.
			assertEquals("", row.getString("Throwable"));
			// The location comes from the frame that called the logger, so it names this test
			// class and method.
			assertEquals(getClass().getName(), row.getString("LocationClassName"));
			assertEquals("rowLandsInLogTable", row.getString("LocationMethodName"));
			assertTrue(Integer.parseInt(row.getString("LocationLineNumber")) > 0);
			assertEquals(InetAddress.getLocalHost().getHostName(), row.getString("MachineHostname"));
			assertEquals("node-1", row.getString("MachineName"));
			// The check only requires an '@' in the process name.
			assertTrue(row.getString("ProcessName").contains("@"));
		} finally {
			// The appender is detached before it is closed, so no event can reach it once closed.
			logger.removeAppender(appender);
			appender.close();
		}
	}
}
