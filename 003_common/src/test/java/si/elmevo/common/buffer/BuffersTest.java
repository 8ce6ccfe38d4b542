package si.elmevo.common.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BuffersTest {

	@Test
	void dynamicBuffersAreFifoWithPeekAndMaxSize() {
		DynamicByteBuffer bytes = new DynamicByteBuffer(4, 6);
		bytes.add(new byte[] { 1, 2, 3 });
		bytes.add((byte) 4);
		assertEquals(3, bytes.peekAt(2));
		assertEquals(1, bytes.get());
		assertArrayEquals(new byte[] { 2, 3 }, bytes.get(2));
		// grows past the initial 4 bytes up to the maximum of 6 unread bytes
		bytes.add(new byte[] { 5, 6, 7, 8, 9 });
		assertThrows(IllegalStateException.class, () -> bytes.add((byte) 10));
		assertThrows(IllegalStateException.class, () -> bytes.peekAt(6));
		assertEquals(4, bytes.peekAt(0));
		assertArrayEquals(new byte[] { 4, 5, 6, 7, 8, 9 }, bytes.getAll());
		assertThrows(IllegalStateException.class, bytes::get);

		DynamicCharBuffer chars = new DynamicCharBuffer();
		chars.add("abc".toCharArray());
		assertEquals('b', chars.peekAt(1));
		assertEquals('a', chars.get());
		assertArrayEquals("bc".toCharArray(), chars.getAll());

		DynamicFloatBuffer floats = new DynamicFloatBuffer(1, 2);
		floats.add(new float[] { 1.5f, 2.5f });
		assertThrows(IllegalStateException.class, () -> floats.add(3.5f));
		assertEquals(1.5f, floats.get());
		assertArrayEquals(new float[] { 2.5f }, floats.getAll());
	}

	@Test
	void writeBufferCollectsAndReadBufferReadsBack() {
		WriteByteBuffer write = new WriteByteBuffer(2, 3);
		write.add((byte) 1);
		write.add(new byte[] { 2, 3 });
		assertThrows(IllegalStateException.class, () -> write.add((byte) 4));

		ReadByteBuffer read = new ReadByteBuffer(write.getByteArray());
		assertEquals(1, read.get());
		assertThrows(IllegalStateException.class, () -> read.get(3));
		assertArrayEquals(new byte[] { 2, 3 }, read.get(2));
		assertThrows(IllegalStateException.class, read::get);
	}

	@Test
	void blockingGetWaitsForAnotherThread() throws Exception {
		DynamicByteBuffer buffer = new DynamicByteBuffer();
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(100);
				buffer.add(new byte[] { 7, 8 });
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		writer.start();
		assertArrayEquals(new byte[] { 7, 8 }, buffer.getBlocking(2));
		writer.join();
	}
}
