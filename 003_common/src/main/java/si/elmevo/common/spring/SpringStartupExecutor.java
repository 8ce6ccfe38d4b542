/*
 * Runs the subclass's execute() at most once per instance, on the first ContextRefreshedEvent;
 * other events and later refreshes are ignored, and exceptions from execute() are only logged.
 */
package si.elmevo.common.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class SpringStartupExecutor implements ApplicationListener<ApplicationEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpringStartupExecutor.class);

	private boolean executed = false;

	public abstract void execute() throws Exception;

	/**
	 * This will trigger only one time in case context is refreshed multiple times.
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextRefreshedEvent) {
			if (executed) {
				return;
			}
			// Set before execute(), so a failed run is not retried on a later refresh.
			executed = true;

			try {
				execute();
			} catch (Exception e) {
				LOGGER.error("Error executing spring startup method", e);
			}
		}
	}

}
