/*
 * Runs a prioritized Runnable without handing back any Future.
 */
package si.elmevo.common.executor;

public interface PriorityExecutor<P> {
	void execute(PriorityRunnable<P> command);
}
