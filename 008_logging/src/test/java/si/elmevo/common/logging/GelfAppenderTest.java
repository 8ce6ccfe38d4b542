/*
 * Logs one event with an exception through the TCP and HTTP GELF appenders and reads the JSON that
 * the stub input receives. The shared helper sets the machine name, activates the appender and
 * attaches it to a logger for one category. It then checks the fields common to both transports
 * and detaches and closes the appender. Each test then checks its own fields: the application
 * name, and how the short message is cut.
 */
package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import si.elmevo.stubs.gelf.GelfInput;

class GelfAppenderTest {
	/**
	 * In GELF, these are the only names a field may have at top level; every other field must
	 * begin with an underscore.
	 */
	private static final Set<String> GELF_FIELDS = Set.of("version", "host", "short_message", "full_message", "level");

	@Test
	void tcpAppenderSendsGelfFrame() throws Exception {
		// The stub input is closed by try-with-resources after the appender has been closed in the
		// helper.
		try (GelfInput input = new GelfInput()) {
			GelfTcpAppender appender = new GelfTcpAppender();
			appender.setAddress("127.0.0.1");
			appender.setPort(input.getTcpPort());
			appender.setApplication("shop");
			JsonNode gelf = logAndReceive(appender, input, "gelf.tcp", "queue is long", Level.ERROR);

			assertEquals("queue is long", gelf.get("short_message").asText());
			// The exception does not go into full_message, which is the logged text alone; it goes
			// into _throwable.
			assertEquals("queue is long", gelf.get("full_message").asText());
			assertEquals("shop", gelf.get("_application").asText());
		}
	}

	@Test
	void httpAppenderPostsGelfWithShortMessageCutAndNullsLeftOut() throws Exception {
		try (GelfInput input = new GelfInput()) {
			GelfHttpAppender appender = new GelfHttpAppender();
			appender.setUrl(input.getHttpUrl());
			String message = "x".repeat(150);
			JsonNode gelf = logAndReceive(appender, input, "gelf.http", message, Level.FATAL);

			// A 150-character message is cut to its first 100 characters, followed by "...", which
			// gives 103 characters.
			assertEquals("x".repeat(100) + "...", gelf.get("short_message").asText());
			assertEquals(message, gelf.get("full_message").asText());
			// No application was set, so the field is left out instead of being sent as null.
			assertFalse(gelf.has("_application"));
		}
	}

	private JsonNode logAndReceive(AbstractBackgroundAppender appender, GelfInput input, String category,
			String message, Level level) throws Exception {
		// The machine name is set before activateOptions, as the appender is to use it.
		appender.setMachineName("node-1");
		appender.activateOptions();
		Logger logger = Logger.getLogger(category);
		logger.addAppender(appender);
		try {
			logger.log(level, message, new IllegalStateException("full"));
			// Waits up to twenty seconds and gives null if no message arrived.
			String json = input.poll(20, TimeUnit.SECONDS);
			assertTrue(json != null, "nothing received");
			JsonNode gelf = new ObjectMapper().readTree(json);

			assertEquals("1.1", gelf.get("version").asText());
			assertEquals(InetAddress.getLocalHost().getHostName(), gelf.get("host").asText());
			// GELF levels are syslog severities
			assertEquals(level.getSyslogEquivalent(), gelf.get("level").asInt());
			assertEquals(level.toString(), gelf.get("_log_level").asText());
			assertEquals(category, gelf.get("_category").asText());
			assertEquals("node-1", gelf.get("_machine_name").asText());
			// The location is the class that calls logger.log, which is this test.
			assertEquals(getClass().getName(), gelf.get("_location_class_name").asText());
			assertTrue(gelf.get("_throwable").asText().contains("java.lang.IllegalStateException: full"));
			gelf.fieldNames().forEachRemaining(name -> assertTrue(GELF_FIELDS.contains(name) || name.startsWith("_"), name));
			return gelf;
		} finally {
			// Removing the appender before closing it keeps later events in this category away
			// from a closed appender.
			logger.removeAppender(appender);
			appender.close();
		}
	}
}
