/*
 * A queue entry that is also the Future handed back to the caller. TaskExecutor takes it from the
 * queue, records its worker thread, runs the task and reports through setDone, setResult or
 * setThrowable. Each of these marks the entry complete, wakes waiters in get and passes the same
 * outcome to an optional FutureCompletedSpy. Cancelling clears the inherited task field, which
 * isCancelled reads and which makes the worker skip the entry.
 */
package si.elmevo.common.executor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureWrapper<P, V> extends TaskWrapper<P> implements Future<V> {
	private Object result;
	private Throwable throwable;
	private boolean completed = false;
	
	//this is used from PriorityExecutorService.invokeAny
	//it must be specified beforehand, as it is not possible to add it afterwards
	private FutureCompletedSpy<V> futureCompletedSpy = null;
	
	/**
	 * The worker thread, set just before the task runs; cancel(true) interrupts it, and while it
	 * is null nothing is interrupted.
	 */
	private Thread thread = null;
	
	public FutureWrapper(Comparable<P> priority, long index, Object task) {
		super(priority, index, task);
	}
	
	public FutureWrapper(Comparable<P> priority, long index, Object task, FutureCompletedSpy<V> futureCompletedSpy) {
		super(priority, index, task);
		this.futureCompletedSpy = futureCompletedSpy;
	}
	
	/**
	 * Preset result: setDone leaves it untouched, so for a Runnable submitted with a result, get
	 * returns this value once run ends.
	 */
	public FutureWrapper(Comparable<P> priority, long index, Object task, Object returnResult) {
		super(priority, index, task);
		this.result = returnResult;
	}
	
	synchronized public void setThread(Thread thread) {
		this.thread = thread;
	}
	
	synchronized public void setDone() {
		completed = true;
		notifyAll();
		
		// The spy is called while this wrapper's lock is held, so locks are always taken wrapper
		// first, then spy.
		if(futureCompletedSpy != null)
			futureCompletedSpy.setDone();
	}
	
	synchronized public void setResult(Object result) {
		completed = true;
		this.result = result;
		notifyAll();
		
		if(futureCompletedSpy != null)
			futureCompletedSpy.setResult(result);
	}
	
	synchronized public void setThrowable(Throwable throwable) {
		completed = true;
		this.throwable = throwable;
		notifyAll();
		
		if(futureCompletedSpy != null)
			futureCompletedSpy.setThrowable(throwable);
	}

	@Override
	synchronized public boolean cancel(boolean mayInterruptIfRunning) {
		// A finished or already cancelled wrapper cannot be cancelled. Since TaskExecutor then
		// reads a null task, a wrapper cancelled while still queued is never run or completed.
		if(completed == true || this.task == null)
			return false;
		
		this.task = null;
		notifyAll();
		
		if(mayInterruptIfRunning && this.thread != null)
			this.thread.interrupt();
		
		return true;
	}

	@Override
	synchronized public boolean isCancelled() {
		return this.task == null;
	}

	@Override
	synchronized public boolean isDone() {
		return completed;
	}

	@SuppressWarnings("unchecked")
	synchronized public V get() throws InterruptedException,
			ExecutionException {
		// completed is tested before the cancel check, so if a task cancelled mid-run finishes
		// before get is called, its outcome is returned instead of CancellationException.
		while(completed == false) {
			if(this.task == null)
				throw new CancellationException();

			wait();
		}
		
		if(this.throwable != null)
			throw new ExecutionException(this.throwable);
		
		return (V)this.result;
	}

	@SuppressWarnings("unchecked")
	synchronized public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		
		if(completed == true) {
			if(this.throwable != null)
				throw new ExecutionException(this.throwable);
			
			return (V)this.result;
		}
		
		long waitUntil = System.currentTimeMillis() + unit.toMillis(timeout);
		
		// Same deadline loop as FutureCompletedSpy, except that cancellation is checked on each
		// pass before the remaining time.
		while(completed == false) {
			if(this.task == null)
				throw new CancellationException();

			long waitTime = waitUntil - System.currentTimeMillis();
			
			if(waitTime <= 0)
				throw new TimeoutException();
					
			wait(waitTime);
		}
		
		if(this.throwable != null)
			throw new ExecutionException(this.throwable);
		
		return (V)this.result;
	}
}
