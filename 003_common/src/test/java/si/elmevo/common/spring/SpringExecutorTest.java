/*
 * Checks when startup and shutdown executors run inside a Spring context, by counting their
 * execute calls. Startup runs once on refresh. Shutdown runs once, whether the context is stopped
 * and then closed or only closed.
 */
package si.elmevo.common.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class SpringExecutorTest {

	static class Startup extends SpringStartupExecutor {
		/**
		 * Counts execute calls, so the tests can tell a missed run from a repeated one.
		 */
		int runs;

		public void execute() {
			runs++;
		}
	}

	static class Shutdown extends SpringShutdownExecutor {
		int runs;

		public void execute() {
			runs++;
		}
	}

	@Test
	void startupRunsOnRefreshAndShutdownOnStop() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(Startup.class);
		context.registerBean(Shutdown.class);
		context.refresh();
		Startup startup = context.getBean(Startup.class);
		Shutdown shutdown = context.getBean(Shutdown.class);
		// refresh has run the startup executor once, and shutdown has not run yet.
		assertEquals(1, startup.runs);
		assertEquals(0, shutdown.runs);

		// the shutdown runs on the first of the stop and close events only
		context.stop();
		context.close();
		// The startup count is still 1, so stop and close did not run startup again.
		assertEquals(1, startup.runs);
		assertEquals(1, shutdown.runs);
	}

	@Test
	void shutdownRunsOnCloseAlone() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(Shutdown.class);
		context.refresh();
		Shutdown shutdown = context.getBean(Shutdown.class);
		// close with no stop beforehand must still trigger the shutdown executor exactly once.
		context.close();
		assertEquals(1, shutdown.runs);
	}
}
