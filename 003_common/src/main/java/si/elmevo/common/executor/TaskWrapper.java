/*
 * Pairs a queued task with its priority and a sequence index. compareTo passes priority first and
 * index second to ObjectCompare. The task field can become null, since FutureWrapper.cancel clears
 * it.
 */
package si.elmevo.common.executor;

import si.elmevo.common.objects.ObjectCompare;

public class TaskWrapper<P> implements Comparable<TaskWrapper<P>> {
	protected long index;
	protected Comparable<P> priority;
	protected Object task;
	
	public TaskWrapper(Comparable<P> priority, long index, Object task) {
		this.priority = priority;
		this.index = index;
		this.task = task;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(TaskWrapper<P> o) {
		return new ObjectCompare()
			.addValue(priority, (P)o.priority)
			.addValue(index, o.index)
		.calculateCompare();
	}
	
	synchronized public Object getTask() {
		return this.task;
	}
}
