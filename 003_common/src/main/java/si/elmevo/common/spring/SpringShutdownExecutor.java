package si.elmevo.common.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextStoppedEvent;

/**
 * Subclasses put their cleanup in execute(); it runs at most once per instance, on the first
 * ContextStoppedEvent or ContextClosedEvent only.
 */
public abstract class SpringShutdownExecutor implements ApplicationListener<ApplicationEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpringShutdownExecutor.class);

	private boolean executed = false;

	public abstract void execute() throws Exception;

	/**
	 * This will trigger only one time in case context is started and stopped multiple times.
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextStoppedEvent || event instanceof ContextClosedEvent) {
			if (executed) {
				return;
			}
			// Set before execute() so a failing run is not retried on a later stop.
			executed = true;

			try {
				execute();
			} catch (Exception e) {
				LOGGER.error("Error executing spring shutdown method", e);
			}
		}
	}

}
