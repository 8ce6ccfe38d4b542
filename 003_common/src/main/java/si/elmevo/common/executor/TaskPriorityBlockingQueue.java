/*
 * Priority queue of task wrappers. Its take blocks on this object's monitor until poll yields an
 * entry, and once shutdown has run it returns null instead of waiting.
 */
package si.elmevo.common.executor;

import si.elmevo.common.collections.PriorityBlockingQueue;

public class TaskPriorityBlockingQueue<P> extends PriorityBlockingQueue<TaskWrapper<P>> {
	private boolean active = true;
	
	public TaskPriorityBlockingQueue(int queueSize) {
		super(queueSize);
	}
	
	synchronized public TaskWrapper<P> take() throws InterruptedException {
		TaskWrapper<P> taskWrapper = null;
		
		while(active == true) {
			taskWrapper = poll();

			if(taskWrapper != null)
				break;

			wait();
		}
		
		return taskWrapper;
	}
	
	synchronized public void shutdown() {
		active = false;
		notifyAll();
	}
}
