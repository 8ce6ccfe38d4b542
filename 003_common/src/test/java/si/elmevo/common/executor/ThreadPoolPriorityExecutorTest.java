/*
 * Checks that ThreadPoolPriorityExecutor runs waiting tasks lowest priority number first, with
 * ties in submission order. A single worker thread is blocked by a latch so every other task is
 * queued before any of them runs, and order records the sequence in which they ran.
 */
package si.elmevo.common.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolPriorityExecutorTest {

	/**
	 * Synchronized because tasks append on the pool thread while the test thread reads the list.
	 */
	private final List<String> order = Collections.synchronizedList(new ArrayList<>());

	private NumberPriorityCallable<String> task(int priority, String name) {
		return new NumberPriorityCallable<String>(priority) {
			public String call() {
				order.add(name);
				return name;
			}
		};
	}

	@Test
	void runsQueuedTasksBySmallestPriorityThenArrival() throws Exception {
		// With one thread, the busy task holds the only worker, so the queue's ordering alone
		// decides what runs next.
		ThreadPoolPriorityExecutor<Long> executor = new ThreadPoolPriorityExecutor<>(1);
		CountDownLatch release = new CountDownLatch(1);
		Future<?> busy = executor.submit(new NumberPriorityRunnable(0) {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});

		Future<String> five = executor.submit(task(5, "5"));
		executor.submit(task(1, "1"));
		executor.submit(task(3, "3a"));
		// 3b and 3c share priority 3 with 3a and arrive after it.
		List<Future<String>> all = executor.invokeAll(List.of(task(3, "3b"), task(3, "3c")));
		// Releasing the busy task lets the worker drain the queue: 1, then 3a, 3b and 3c in
		// arrival order, then 5.
		release.countDown();

		assertEquals("5", five.get(5, TimeUnit.SECONDS));
		assertEquals("3c", all.get(1).get());
		assertTrue(busy.isDone());
		assertEquals(List.of("1", "3a", "3b", "3c", "5"), order);

		assertEquals("any", executor.invokeAny(List.of(task(2, "any"))));

		executor.shutdown();
		// shutdown lets queued work finish and accepts no new tasks; awaitTermination waits up to
		// 5 seconds for that.
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		assertTrue(executor.isTerminated());
	}
}
