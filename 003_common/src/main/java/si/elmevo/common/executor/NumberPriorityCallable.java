/*
 * Base for Callables with a fixed numeric priority: each narrower constructor widens its argument
 * to long, which getPriority returns boxed as a Long.
 */
package si.elmevo.common.executor;

public abstract class NumberPriorityCallable<T> implements PriorityCallable<T, Long> {
	private long priority;

	public NumberPriorityCallable(byte priority) {
		this((long)priority);
	}

	public NumberPriorityCallable(short priority) {
		this((long)priority);
	}

	public NumberPriorityCallable(int priority) {
		this((long)priority);
	}
	
	public NumberPriorityCallable(long priority) {
		this.priority = priority;
	}
	
	public Long getPriority() {
		return this.priority;
	}
}
