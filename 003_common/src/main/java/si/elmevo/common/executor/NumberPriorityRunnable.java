/*
 * Runnable counterpart of NumberPriorityCallable: byte, short and int priorities are widened to
 * long, and getPriority returns the stored value boxed.
 */
package si.elmevo.common.executor;

public abstract class NumberPriorityRunnable implements PriorityRunnable<Long> {
	private long priority;

	public NumberPriorityRunnable(byte priority) {
		this((long)priority);
	}

	public NumberPriorityRunnable(short priority) {
		this((long)priority);
	}

	public NumberPriorityRunnable(int priority) {
		this((long)priority);
	}

	public NumberPriorityRunnable(long priority) {
		this.priority = priority;
	}
	
	public Long getPriority() {
		return this.priority;
	}
}
