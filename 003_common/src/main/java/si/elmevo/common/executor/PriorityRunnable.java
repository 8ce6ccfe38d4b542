/*
 * A Runnable that supplies the priority stored with it when it is queued.
 */
package si.elmevo.common.executor;

public interface PriorityRunnable<P> extends Runnable {
	Comparable<P> getPriority();
}
