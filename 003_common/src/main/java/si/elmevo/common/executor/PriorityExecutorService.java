/*
 * Extends PriorityExecutor with lifecycle and Future-returning methods shaped like those of an
 * ExecutorService. It accepts only PriorityRunnable and PriorityCallable tasks, so every queued
 * entry carries a priority. Callers submit or invoke tasks, then shut down and may block in
 * awaitTermination. shutdownNow hands back leftover work as PriorityRunnable objects.
 */
package si.elmevo.common.executor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface PriorityExecutorService<P> extends PriorityExecutor<P> {
	void shutdown();
	List<PriorityRunnable<P>> shutdownNow();
	
	boolean isShutdown();
	boolean isTerminated();
	boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
	
	<T> Future<T> submit(PriorityCallable<T, P> task);
	<T> Future<T> submit(PriorityRunnable<P> task, T result);
	Future<?> submit(PriorityRunnable<P> task);
	
	<T> List<Future<T>> invokeAll(Collection<? extends PriorityCallable<T, P>> tasks) throws InterruptedException;
	<T> List<Future<T>> invokeAll(Collection<? extends PriorityCallable<T, P>> tasks, long timeout, TimeUnit unit) throws InterruptedException;

	<T> T invokeAny(Collection<? extends PriorityCallable<T, P>> tasks) throws InterruptedException, ExecutionException;
	<T> T invokeAny(Collection<? extends PriorityCallable<T, P>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
