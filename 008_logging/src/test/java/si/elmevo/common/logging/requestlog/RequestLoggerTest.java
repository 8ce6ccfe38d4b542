/*
 * Checks the request logger wired by the Spring context in RequestLoggerTest.xml. Calls on the
 * OrderService bean are recorded in PostgreSQL as one Requests row, one RequestDatas row per
 * logged parameter, and ResponseDatas rows for the return value. Before the context starts, each
 * test rebuilds a requestloggertest schema with the id sequence and the three tables, so it sees
 * only its own rows. The tests check that a parameter marked @ParameterLoggerConfig(false) and a
 * method marked @MethodLoggerConfig(false) are left out, that a returned object is split into one
 * row per property, and that a thrown exception is logged and still reaches the caller.
 */
package si.elmevo.common.logging.requestlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

class RequestLoggerTest {

	public static class Receipt {
		private String orderId;
		private int total;

		public Receipt(String orderId, int total) {
			this.orderId = orderId;
			this.total = total;
		}

		public String getOrderId() {
			return orderId;
		}

		public int getTotal() {
			return total;
		}
	}

	public static class OrderService {
		@MethodLoggerConfig
		public Receipt placeOrder(String customer, @ParameterLoggerConfig(false) String cardNumber, int quantity) {
			// With quantity 3, the total is 3 × 10 = 30.
			return new Receipt("A-1", quantity * 10);
		}

		public void cancel(String orderId) {
			throw new IllegalStateException("already shipped");
		}

		@MethodLoggerConfig(false)
		public String ping() {
			return "pong";
		}
	}

	private Connection connection;
	private Statement statement;
	private GenericXmlApplicationContext context;

	@BeforeEach
	void createTables() throws Exception {
		connection = DriverManager.getConnection(System.getProperty("test.pg.url"), "postgres", null);
		statement = connection.createStatement();
		statement.execute("drop schema if exists requestloggertest cascade");
		statement.execute("create schema requestloggertest");
		// The search path is set only on this connection, so the test's own unqualified queries
		// read the new schema.
		statement.execute("set search_path to requestloggertest");
		// RequestIdSeq is compared with the logged RequestId below.
		statement.execute("create sequence RequestIdSeq");
		statement.execute("create table Requests (RequestId bigint primary key, MethodId text, BeanName text,"
				+ " RequestDate timestamp, ThreadName text, Duration int, WithoutError boolean, ErrorData text,"
				+ " MachineIp4 text, MachineIp6 text, MachineHostname text, MachineName text, ProcessName text)");
		for (String table : new String[] { "RequestDatas", "ResponseDatas" }) {
			statement.execute("create table " + table
					+ " (RequestId bigint, ParameterName text, ParameterValue text, ParameterClass text)");
		}
		context = new GenericXmlApplicationContext(getClass(), "RequestLoggerTest.xml");
	}

	@AfterEach
	void close() throws Exception {
		context.close();
		connection.close();
	}

	@Test
	void requestParametersAndResponseLand() throws Exception {
		OrderService service = context.getBean(OrderService.class);
		// Ping is switched off, so waitForRequest's one-row check also proves that it wrote
		// nothing.
		assertEquals("pong", service.ping());
		assertEquals(30, service.placeOrder("alice", "4111", 3).getTotal());

		List<String> request = waitForRequest();
		String id = request.get(0);
		// Matching the sequence's last_value shows the logged id was drawn from RequestIdSeq.
		assertEquals(rows("select last_value from RequestIdSeq").get(0).get(0), id);
		// MethodId is the class name, "->", the method name, then the parameter types in
		// parentheses, separated by commas without spaces.
		assertEquals(OrderService.class.getName() + "->placeOrder(java.lang.String,java.lang.String,int)", request.get(1));
		// PostgreSQL booleans read through getString come back as "t" or "f".
		assertEquals("t", request.get(2));
		assertTrue(Integer.parseInt(request.get(3)) >= 0);
		assertEquals(Thread.currentThread().getName(), request.get(4));
		assertEquals("node-1", request.get(5));
		// cardNumber is absent because its parameter is switched off; the int quantity is recorded
		// under the wrapper class java.lang.Integer.
		assertEquals(List.of(List.of("customer", "alice", "java.lang.String"), List.of("quantity", "3", "java.lang.Integer")),
				rows("select ParameterName, ParameterValue, ParameterClass from RequestDatas where RequestId = " + id
						+ " order by ParameterName"));
		List<List<String>> response = rows("select ParameterName, ParameterValue, ParameterClass from ResponseDatas"
				+ " where RequestId = " + id + " order by ParameterName");
		// Sorted by name, the bare "return" row comes first and carries the Receipt class; its
		// value is not checked.
		assertEquals(List.of("return", Receipt.class.getName()), List.of(response.get(0).get(0), response.get(0).get(2)));
		// Each property is named "return>" plus the property name, so these rows sort after
		// "return".
		assertEquals(List.of(List.of("return>orderId", "A-1", "java.lang.String"), List.of("return>total", "30", "java.lang.Integer")),
				response.subList(1, response.size()));
	}

	@Test
	void errorIsLoggedAndRethrown() throws Exception {
		OrderService service = context.getBean(OrderService.class);
		assertEquals("already shipped", assertThrows(IllegalStateException.class, () -> service.cancel("A-1")).getMessage());

		List<String> request = waitForRequest();
		// WithoutError is "f" for a call that threw, and ErrorData starts with the exception's
		// class and message.
		assertEquals("f", request.get(2));
		assertTrue(request.get(6).startsWith("java.lang.IllegalStateException: already shipped"));
		assertEquals(List.of(List.of("orderId", "A-1")),
				rows("select ParameterName, ParameterValue from RequestDatas where RequestId = " + request.get(0)));
		List<List<String>> response = rows("select ParameterName, ParameterValue, ParameterClass from ResponseDatas"
				+ " where RequestId = " + request.get(0));
		assertEquals(1, response.size());
		assertEquals("return", response.get(0).get(0));
		// A call that threw still gets a single "return" row, but with no class, since nothing was
		// returned.
		assertNull(response.get(0).get(2));
	}

	/**
	 * Polls every 100 ms for up to 200 tries, about 20 seconds; it fails if more than one request
	 * row appears or none does.
	 */
	private List<String> waitForRequest() throws Exception {
		for (int i = 0; i < 200; i++) {
			List<List<String>> requests = rows("select RequestId, MethodId, WithoutError, Duration, ThreadName, MachineName,"
					+ " ErrorData from Requests");
			if (!requests.isEmpty()) {
				assertEquals(1, requests.size());
				return requests.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no request logged");
	}

	/**
	 * Returns every row as a list of column texts in select order; SQL nulls stay null.
	 */
	private List<List<String>> rows(String sql) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.add(resultSet.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
