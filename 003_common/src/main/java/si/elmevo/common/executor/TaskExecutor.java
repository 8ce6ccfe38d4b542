/*
 * One worker thread, started by the constructor, repeatedly takes TaskWrapper entries from a
 * shared TaskPriorityBlockingQueue and runs their Runnable or Callable. For FutureWrapper entries
 * the outcome is recorded; for plain entries a failure is printed and dropped. shutdown ends the
 * loop at its next pass, while shutdownAfterEmptyQueue switches to non-blocking polls so the
 * worker drains the queue and then exits. In both cases terminated becomes true once the loop
 * ends.
 */
package si.elmevo.common.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

public class TaskExecutor<P> {
	private boolean stop = false;
	private boolean stopAfterEmptyQueue = false;
	private boolean terminated = false;
	private TaskPriorityBlockingQueue<P> queue;
	private Thread thread;
	
	public TaskExecutor(final TaskPriorityBlockingQueue<P> queue, ThreadFactory threadFactory) {
		this.queue = queue;
		this.thread = threadFactory.newThread(new Runnable() {
			public void run() {
				while(!stop) {
					TaskWrapper<P> taskWrapper = null;
					
					// In draining mode poll does not block, so null means the queue is empty and
					// the worker exits.
					if(stopAfterEmptyQueue) {
						taskWrapper = queue.poll();
						
						if(taskWrapper == null)
							break;
					}
					else
						try {
							taskWrapper = queue.take();
						} catch (InterruptedException e) {
							//an interrupt leaves taskWrapper null and the loop goes on
						}
					
					// Null comes from an interrupt or from take after queue.shutdown; looping back
					// rereads both stop flags.
					if(taskWrapper == null)
						continue;
					
					if(taskWrapper instanceof FutureWrapper) {
						FutureWrapper<P, ?> futureWrapper = (FutureWrapper<P, ?>)taskWrapper;
						Object task = futureWrapper.getTask();
						// Recorded before running, so cancel(true) on the future can interrupt
						// this worker.
						futureWrapper.setThread(thread);
						
						// A task cleared by cancel is null, matches neither branch, and is skipped
						// without completing its future.
						if(task instanceof Runnable) {
							try {
								((Runnable)task).run();
								futureWrapper.setDone();
							}
							catch (Throwable e) {
								futureWrapper.setThrowable(e);
							}
						}
						else if(task instanceof Callable) {
							try {
								Object result = ((Callable<?>)task).call();
								futureWrapper.setResult(result);
							}
							catch (Throwable e) {
								futureWrapper.setThrowable(e);
							}
						}
					}
					else {
						Object task = taskWrapper.getTask();
						if(task instanceof Runnable) {
							try {
								((Runnable)task).run();
							}
							catch (Throwable e) {
								e.printStackTrace();
							}
						}
						else if(task instanceof Callable) {
							try {
								((Callable<?>)task).call();
							}
							catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				TaskExecutor.this.terminated = true;
			}
		});
		this.thread.start();
	}
	
	public void shutdown() {
		if(!stop) {
			// stop is read only at the top of the loop, so a running task finishes first;
			// queue.shutdown wakes a worker blocked in take.
			stop = true;
			queue.shutdown();
		}
	}
	
	public void shutdownAfterEmptyQueue() {
		if(!stop && !stopAfterEmptyQueue) {
			stopAfterEmptyQueue = true;
			queue.shutdown();
		}
	}
	
	public boolean isTerminated() {
		return terminated;
	}
}
