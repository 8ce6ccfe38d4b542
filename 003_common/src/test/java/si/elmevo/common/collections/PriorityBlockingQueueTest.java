/*
 * Checks a priority queue bounded to three elements: elements come out smallest first, a full
 * queue refuses both offer and add, and an empty queue gives null from poll. It also checks that
 * take waits for a put made later from another thread, and that putting an element already in the
 * queue is rejected.
 */
package si.elmevo.common.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PriorityBlockingQueueTest {

	@Test
	void ordersBoundsAndBlocks() throws Exception {
		PriorityBlockingQueue<Integer> queue = new PriorityBlockingQueue<>(3);
		assertTrue(queue.offer(3));
		assertTrue(queue.offer(1));
		assertTrue(queue.offer(2));
		// The queue already holds three elements, so offer reports failure instead of waiting.
		assertFalse(queue.offer(4));
		assertThrows(IllegalStateException.class, () -> queue.add(4));
		assertEquals(1, queue.poll());
		assertEquals(2, queue.poll());
		assertEquals(3, queue.poll());
		assertNull(queue.poll());

		Thread producer = new Thread(() -> {
			try {
				Thread.sleep(100);
				queue.put(5);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		producer.start();
		assertEquals(5, queue.take());
		producer.join();

		queue.put(6);
		// Six is still queued from the put above, so a second put of an equal element throws.
		assertThrows(IllegalArgumentException.class, () -> queue.put(6));
	}
}
