/*
 * A fixed pool of TaskExecutor workers sharing one TaskPriorityBlockingQueue. Every submit, invoke
 * and execute call wraps the task with its priority and the next counter value, then offers it to
 * the queue, throwing RejectedExecutionException if the offer is refused. The returned futures are
 * the FutureWrapper entries themselves, and invokeAny links its wrappers to one FutureCompletedSpy
 * to learn the first outcome. Shutdown blocks new work through the active flag, then tells each
 * worker to drain the queue or to stop at once.
 */
package si.elmevo.common.executor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import si.elmevo.common.threads.GroupThreadFactory;

public class ThreadPoolPriorityExecutor<P> implements PriorityExecutorService<P> {
	private boolean active = true;
	private TaskPriorityBlockingQueue<P> queue;
	private TaskExecutor<P>[] taskExecutors;
	/**
	 * Starts at Long.MIN_VALUE and rises by one per wrapper, so the first task gets Long.MIN_VALUE
	 * and the next Long.MIN_VALUE + 1. It is the second value passed to ObjectCompare in
	 * TaskWrapper.compareTo.
	 */
	private long taskIndex = Long.MIN_VALUE;

	public ThreadPoolPriorityExecutor() {
		this(1);
	}

	public ThreadPoolPriorityExecutor(int threads) {
		this(threads, Integer.MAX_VALUE);
	}

	public ThreadPoolPriorityExecutor(int threads, int queueSize) {
		this(threads, queueSize, new GroupThreadFactory("ThreadPoolPriorityExecutor", false));
	}
	
	public ThreadPoolPriorityExecutor(int threads, String groupName) {
		this(threads, Integer.MAX_VALUE, new GroupThreadFactory(groupName, false));
	}

	public ThreadPoolPriorityExecutor(int threads, int queueSize, String groupName) {
		this(threads, queueSize, new GroupThreadFactory(groupName, false));
	}

	@SuppressWarnings("unchecked")
	public ThreadPoolPriorityExecutor(int threads, int queueSize, ThreadFactory threadFactory) {
		if(threads < 1)
			throw new IllegalArgumentException("Threads must be value equal to 1 or greater");
		if(queueSize < 0)
			throw new IllegalArgumentException("Queue size must be value equal to 0 or greater");

		queue = new TaskPriorityBlockingQueue<P>(queueSize);
		// Each TaskExecutor starts its thread in its own constructor, so every worker is already
		// running when this constructor returns.
		taskExecutors = new TaskExecutor[threads];
		for(int i = 0; i < taskExecutors.length; i++)
			taskExecutors[i] = new TaskExecutor<P>(queue, threadFactory);
	}
	
	/**
	 * Synchronized so that concurrent submitters never receive the same index.
	 */
	synchronized private long getNextTaskIndex() {
		return taskIndex++;
	}

	public void shutdown() {
		if(active == false)
			return;
		
		active = false;
		// Workers keep running queued entries until poll finds the queue empty, then exit.
		for(TaskExecutor<P> taskExecutor : taskExecutors)
			taskExecutor.shutdownAfterEmptyQueue();
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List<PriorityRunnable<P>> shutdownNow() {
		// There is no early return, unlike in shutdown, so calling this after shutdown still sets
		// stop on workers that are draining.
		active = false;
		for(TaskExecutor<P> taskExecutor : taskExecutors)
			taskExecutor.shutdown();

		List<TaskWrapper<P>> tasks = new LinkedList<TaskWrapper<P>>();
		queue.drainTo(tasks);
		List<PriorityRunnable<P>> leftoverRunnables = new LinkedList<PriorityRunnable<P>>();
		// Only entries whose task is a PriorityRunnable are returned, which includes futures from
		// submit(PriorityRunnable); Callable entries and cancelled entries, whose task is null,
		// are left out.
		for(TaskWrapper<P> taskWrapper : tasks)
			if(taskWrapper.getTask() instanceof PriorityRunnable)
				leftoverRunnables.add((PriorityRunnable)taskWrapper.getTask());
				
		return leftoverRunnables;
	}

	public boolean isShutdown() {
		return active == false;
	}

	public boolean isTerminated() {
		for(TaskExecutor<P> taskExecutor : taskExecutors)
			if(!taskExecutor.isTerminated())
				return false;
		return true;
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		if(isTerminated() == true)
			return true;

		// This polls every 100 ms instead of being notified. A 250 ms timeout on a pool that never
		// finishes sleeps three times and returns false at about 300 ms.
		long waitUntil = System.currentTimeMillis() + unit.toMillis(timeout);
		
		while(!isTerminated()) {
			long waitTime = waitUntil - System.currentTimeMillis();
			
			if(waitTime <= 0)
				return false;
					
			Thread.sleep(100);
		}
		
		return isTerminated();
	}

	public <T> Future<T> submit(PriorityCallable<T, P> task) {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");

		FutureWrapper<P, T> futureWrapper = new FutureWrapper<P, T>(task.getPriority(), getNextTaskIndex(), task);
		
		if(queue.offer(futureWrapper) == false)
			throw new RejectedExecutionException("Queue is full");
		
		return futureWrapper;
	}
	
	public <T> Future<T> submit(PriorityRunnable<P> task, T result) {
		if(active == false)
		throw new IllegalStateException("Executor is shut down");
	
		FutureWrapper<P, T> futureWrapper = new FutureWrapper<P, T>(task.getPriority(), getNextTaskIndex(), task, result);
		
		if(queue.offer(futureWrapper) == false)
			throw new RejectedExecutionException("Queue is full");
		
		return futureWrapper;
	}
	
	public Future<?> submit(PriorityRunnable<P> task) {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");
		
		// With no preset result, setDone leaves result null, so get on this future returns null.
		FutureWrapper<P, ?> futureWrapper = new FutureWrapper<P, Object>(task.getPriority(), getNextTaskIndex(), task);
		
		if(queue.offer(futureWrapper) == false)
			throw new RejectedExecutionException("Queue is full");
		
		return futureWrapper;
	}

	public <T> List<Future<T>> invokeAll(Collection<? extends PriorityCallable<T, P>> tasks) throws InterruptedException {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");

		// Only queues the tasks; the returned futures may still be pending.
		List<Future<T>> futureList = new LinkedList<Future<T>>();
		for(PriorityCallable<T, P> task : tasks)
			futureList.add(submit(task));

		return futureList;
	}

	public <T> List<Future<T>> invokeAll(Collection<? extends PriorityCallable<T, P>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");

		List<Future<T>> futureList = new LinkedList<Future<T>>();
		for(PriorityCallable<T, P> task : tasks) {
			FutureWrapper<P, T> futureWrapper = new FutureWrapper<P, T>(task.getPriority(), getNextTaskIndex(), task);
			
			// The timeout applies to each offer on its own, not to the whole batch.
			if(queue.offer(futureWrapper, timeout, unit) == false)
				throw new RejectedExecutionException("Queue is full");

			futureList.add(futureWrapper);
		}

		return futureList;
	}

	public <T> T invokeAny(Collection<? extends PriorityCallable<T, P>> tasks) throws InterruptedException, ExecutionException {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");
		
		FutureCompletedSpy<T> futureCompletedSpy = new FutureCompletedSpy<T>();
		List<Future<T>> futureList = new LinkedList<Future<T>>();
		for(PriorityCallable<T, P> task : tasks) {
			// All wrappers share one spy, so whichever task finishes first, by result or by
			// exception, releases the get below.
			FutureWrapper<P, T> futureWrapper = new FutureWrapper<P, T>(task.getPriority(), getNextTaskIndex(), task, futureCompletedSpy);
			
			if(queue.offer(futureWrapper) == false)
				throw new RejectedExecutionException("Queue is full");

			futureList.add(futureWrapper);
		}
		
		T result = null;
		ExecutionException ee = null;
		try {
			result = futureCompletedSpy.get();
		} catch (ExecutionException e) {
			ee = e;
		}
		
		// cancel(false) leaves running tasks alone but makes workers skip entries still queued.
		for(Future<T> future : futureList)
			future.cancel(false);
		
		// The first outcome decides: if the first task to finish threw, its failure is rethrown.
		if(ee != null)
			throw ee;

		return result;
	}

	public <T> T invokeAny(Collection<? extends PriorityCallable<T, P>> tasks, long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		
		if(active == false)
			throw new IllegalStateException("Executor is shut down");
		
		FutureCompletedSpy<T> futureCompletedSpy = new FutureCompletedSpy<T>();
		List<Future<T>> futureList = new LinkedList<Future<T>>();
		for(PriorityCallable<T, P> task : tasks) {
			FutureWrapper<P, T> futureWrapper = new FutureWrapper<P, T>(task.getPriority(), getNextTaskIndex(), task, futureCompletedSpy);

			if(queue.offer(futureWrapper) == false)
				throw new RejectedExecutionException("Queue is full");
			
			futureList.add(futureWrapper);
		}
		
		T result = null;
		ExecutionException ee = null;
		try {
			// The deadline covers only the wait for the first outcome, not the queueing above.
			result = futureCompletedSpy.get(timeout, unit);
		} catch (ExecutionException e) {
			ee = e;
		}
		
		for(Future<T> future : futureList)
			future.cancel(false);
		
		if(ee != null)
			throw ee;

		return result;
	}

	public void execute(PriorityRunnable<P> command) {
		if(active == false)
			throw new IllegalStateException("Executor is shut down");
		
		// A plain TaskWrapper, not a FutureWrapper, so no Future exists and the worker only prints
		// a failure.
		if(queue.offer(new TaskWrapper<P>(command.getPriority(), getNextTaskIndex(), command)) == false)
			throw new RejectedExecutionException("Queue is full");
	}
}
