package si.elmevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import si.elmevo.common.executiontracker.ArrayExecutionStorage;
import si.elmevo.common.executiontracker.CodeExecution;
import si.elmevo.common.executiontracker.ExecutionTrackAttribute;
import si.elmevo.common.executiontracker.ExecutionTrackId;
import si.elmevo.common.executiontracker.LoggerExecutionStorage;
import si.elmevo.common.executiontracker.MethodTrackConfig;
import si.elmevo.common.executiontracker.ParameterTrackConfig;
import si.elmevo.common.executiontracker.UsageTrackConfig;
import si.elmevo.common.service.ExceptionGenerator;
import si.elmevo.common.service.MethodWrapperConfig;
import si.elmevo.common.usage.UsageCollector;

/** The around advices of service-aspects.xml: execution tracker, usage collector, service wrapper. */
class ServiceAspectsTest {

	public static class TrackedService {
		@MethodTrackConfig
		@UsageTrackConfig
		public String greet(@ExecutionTrackId String id, @ExecutionTrackAttribute("lang") String lang,
				@ParameterTrackConfig(name = "who") String name, @ParameterTrackConfig(log = false) String pin) {
			if (name == null) {
				throw new IllegalArgumentException("no name");
			}
			return "Hello " + name;
		}
	}

	public static class CountedService {
		public void work(long millis) throws InterruptedException {
			Thread.sleep(millis);
		}
	}

	public static class WrappedService {
		@MethodWrapperConfig
		public String echo(String text) {
			if (text == null) {
				throw new IllegalArgumentException("no text");
			}
			return text;
		}
	}

	public static class Translator implements ExceptionGenerator {
		public Throwable generateException(Throwable error) {
			return new IllegalStateException("translated", error);
		}
	}

	private static ClassPathXmlApplicationContext context;

	@BeforeAll
	static void start() {
		context = new ClassPathXmlApplicationContext("service-aspects.xml");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static String logOf(Executable code) throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			code.execute();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	void trackerLogsCallAndCountsUsageAndRethrows() throws Throwable {
		List<CodeExecution> executions = new ArrayList<>();
		context.getBean(ArrayExecutionStorage.class).addServiceExecutionStorage((execution, request, response, error) -> executions.add(execution));
		TrackedService service = context.getBean(TrackedService.class);

		String log = logOf(() -> assertEquals("Hello Ann", service.greet("42", "sl", "Ann", "1234")));
		assertTrue(log.contains("ID: 42"), log);
		assertTrue(log.contains("who = 'Ann'"), log);
		assertFalse(log.contains("1234"), log);
		assertTrue(log.contains("Response: 'Hello Ann'"), log);
		assertEquals(Map.of("lang", "sl"), executions.get(0).getAttributes());

		log = logOf(() -> assertEquals("no name", assertThrows(IllegalArgumentException.class, () -> service.greet("43", "en", null, "1")).getMessage()));
		assertTrue(log.contains("Error: java.lang.IllegalArgumentException: no name"), log);

		log = logOf(() -> context.getBean(LoggerExecutionStorage.class).printUsage(executions.get(1).getStartTime()));
		assertTrue(log.contains("greet(java.lang.String, java.lang.String, java.lang.String, java.lang.String): total calls = "), log);
		assertTrue(log.contains("failures = 1"), log);
	}

	@Test
	void usageCollectorLogsCountMinMaxAverageAndRegistersJmxBean() throws Throwable {
		CountedService service = context.getBean(CountedService.class);
		service.work(30);
		service.work(0);

		String log = logOf(() -> context.getBean(UsageCollector.class).makeCheckpoint());
		Matcher matcher = Pattern.compile("work\\(long\\)\\]: count 2, min (\\d+)ms, max (\\d+)ms, average (\\d+)ms").matcher(log);
		assertTrue(matcher.find(), log);
		long min = Long.parseLong(matcher.group(1));
		long max = Long.parseLong(matcher.group(2));
		assertTrue(min < 30 && max >= 30, log);
		assertEquals((min + max) / 2, Long.parseLong(matcher.group(3)));

		ObjectName name = new ObjectName("si.elmevo.common.usage:type=ServiceAspectsTest");
		assertEquals(Boolean.TRUE, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "enableCollecting"));
	}

	@Test
	void wrapperPassesResultAndTranslatesException() {
		WrappedService service = context.getBean(WrappedService.class);

		assertEquals("text", service.echo("text"));
		IllegalStateException error = assertThrows(IllegalStateException.class, () -> service.echo(null));
		assertInstanceOf(IllegalArgumentException.class, error.getCause());
	}
}
