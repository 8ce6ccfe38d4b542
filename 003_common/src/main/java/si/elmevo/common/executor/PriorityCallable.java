/*
 * A Callable that supplies the priority stored with it when it is queued.
 */
package si.elmevo.common.executor;

import java.util.concurrent.Callable;

public interface PriorityCallable<T, P> extends Callable<T> {
	Comparable<P> getPriority();
}
