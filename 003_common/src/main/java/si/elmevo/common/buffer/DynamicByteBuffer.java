/*
 * A growable first-in, first-out byte queue held in one array, which producer and consumer threads
 * can share. Writers append at endPos and readers consume from startPos. When a write reaches the
 * array's end, the unread bytes are either shifted to the front or copied into a larger array,
 * whose length is capped by maxSize. Every mutating method is synchronized on the instance and
 * ends with notifyAll, so the wait() loops in the Blocking variants re-check their condition after
 * any add, read, remove, clear or close. After close the array reference is null, and every method
 * that checks for this throws IllegalStateException, which also releases blocked waiters.
 */
package si.elmevo.common.buffer;

import java.io.Serializable;

import si.elmevo.common.utils.ArrayUtil;

public class DynamicByteBuffer implements Cloneable, Serializable {

	private static final long serialVersionUID = -746700500658843285L;

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Unread data is buffer[startPos, endPos). Slots before startPos are consumed space, reclaimed
	 * only by rewind or by copying into a new array.
	 */
	private byte[] buffer;

	private int startPos = 0;
	private int endPos = 0;

	/**
	 * Limits the count of unread bytes, through getAvailableCapacity, and also limits the length
	 * of any newly grown array.
	 */
	private int maxSize = Integer.MAX_VALUE;

	public DynamicByteBuffer() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * The given array becomes the backing storage. Both positions start at 0, so none of its
	 * existing contents count as available data.
	 */
	public DynamicByteBuffer(final byte[] data) {
		this.buffer = data;
	}

	public DynamicByteBuffer(final int initialSize) {
		this.buffer = new byte[initialSize];
	}

	public DynamicByteBuffer(final int initialSize, final int maxSize) {
		this(initialSize);

		this.maxSize = maxSize;
	}

	public void setMaxSize(final int maxSize) {
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Keeps the array but drops all unread data, and wakes writers blocked on a full buffer.
	 */
	public synchronized void clear() {
		startPos = 0;
		endPos = 0;

		notifyAll();
	}

	/**
	 * Waiters woken here re-check the null array and throw "Buffer is closed".
	 */
	public synchronized void close() {
		buffer = null;
		startPos = 0;
		endPos = 0;

		notifyAll();
	}

	public boolean isBufferFull() {
		return getAvailableCapacity() == 0;
	}

	/**
	 * Measured against maxSize rather than the array length, so a buffer can be "not full" while
	 * its array still has to grow.
	 */
	public int getAvailableCapacity() {
		return getMaxSize() - getDataAvailable();
	}

	public boolean isBufferEmpty() {
		return getDataAvailable() == 0;
	}

	public int getDataAvailable() {
		return endPos - startPos;
	}

	public int getCurrentBufferSize() {
		return buffer.length;
	}

	/**
	 * Moves the unread bytes down to index 0. A forward loop is enough because the destination i
	 * is always below the source i + startPos. Example: startPos 3000 and endPos 4096 move 1096
	 * bytes, leaving startPos 0 and endPos 1096.
	 */
	private void rewind() {
		final int len = getDataAvailable();

		for(int i = 0; i < len; i++) {
			buffer[i] = buffer[i + startPos];
		}

		endPos -= startPos;
		startPos = 0;
	}

	public synchronized void add(final byte b) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		// Runs only when the array end is reached. With a 4096-byte array and startPos 3000, which
		// is at least 2048, the bytes are rewound in place. With startPos 1000 the array grows
		// instead.
		if(endPos >= buffer.length) {
			if(startPos >= (buffer.length / 2)) { // we rewind if array is full
													// and is at least half
													// empty
				rewind();
			} else {
				// Example: a 4096-byte array with startPos 1000 becomes min(max(4096, 8192),
				// maxSize) = 8192 bytes, and the 3096 unread bytes are copied to its start.
				final byte[] newBuffer = new byte[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];
				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);
				buffer = newBuffer;

				endPos -= startPos;
				startPos = 0;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void add(final byte[] bytes) {
		add(bytes, 0, bytes.length);
	}

	public synchronized void add(final byte[] bytes, final int offset, final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return;
		}

		if(isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		// This is the total unread count after the write, so the maxSize check below rejects the
		// whole write before anything is copied.
		final int neededLength = getDataAvailable() + length;

		if(neededLength > maxSize) {
			throw new IllegalStateException("Not enough space available in buffer");
		}

		if(endPos + length > buffer.length) {
			// Example: array 4096, startPos 2500, endPos 4000, adding 500. Here endPos + length =
			// 4500 overflows the array, but startPos is at least 2048 and neededLength = 2000 fits
			// in 4096, so a rewind is enough.
			if(startPos >= (buffer.length / 2) && neededLength <= buffer.length) { // we rewind if array is
																					// at least half empty and
																					// the new data fits
				rewind();
			} else {
				// The new length is at least neededLength, so one large write fits after a single
				// copy. For example, adding 10000 to an empty 4096 array gives min(max(8192,
				// 10000), maxSize) = 10000.
				final byte[] newBuffer = new byte[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE,
						buffer.length * 2), neededLength), maxSize)];
				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);
				buffer = newBuffer;

				endPos -= startPos;
				startPos = 0;
			}
		}

		System.arraycopy(bytes, offset, buffer, endPos, length);
		endPos += length;

		notifyAll();
	}

	/**
	 * Waits until the unread count is below maxSize, then places the byte just as add does, except
	 * that it rewinds whenever any consumed space exists at the front.
	 */
	public synchronized void addBlocking(final byte b) throws InterruptedException {
		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(!isBufferFull()) {
				break;
			}

			wait();
		}

		if(endPos >= buffer.length) {
			if(startPos > 0) { // we rewind if there is free space at the beginning of the array
				rewind();
			} else {
				final byte[] newBuffer = new byte[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];
				// In this branch startPos is 0, so copying from index 0 keeps the same data and
				// positions.
				System.arraycopy(buffer, 0, newBuffer, 0, endPos);
				buffer = newBuffer;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void addBlocking(final byte[] bytes) throws InterruptedException {
		addBlocking(bytes, 0, bytes.length);
	}

	public synchronized void addBlocking(final byte[] bytes, final int offset, final int length)
			throws InterruptedException {
		if(length == 0) {
			return;
		}

		int neededLength;
		while(true) {
			// Recomputed after every wake, because reads, removes or clear may have lowered the
			// unread count since the last check.
			neededLength = getDataAvailable() + length;

			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(neededLength <= maxSize) {
				break;
			}

			wait();
		}

		if(endPos + length > buffer.length) {
			// If at least length slots are free at the front, then after the rewind endPos is at
			// most its old value minus length, so the new data fits without growing.
			if(startPos >= length) { // we rewind if there is at least length
										// bytes of space freed up in the
										// beginning of the array
				rewind();
			} else {
				final byte[] newBuffer = new byte[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE,
						buffer.length * 2), neededLength), maxSize)];
				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);
				buffer = newBuffer;

				endPos -= startPos;
				startPos = 0;
			}
		}

		System.arraycopy(bytes, offset, buffer, endPos, length);
		endPos += length;

		notifyAll();
	}

	public synchronized byte get() {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		// The monitor is held until the method returns, so waiters notified here act only after
		// startPos has advanced.
		notifyAll();

		return buffer[startPos++];
	}

	public synchronized void get(final byte[] data) {
		get(data, 0, data.length);
	}

	/**
	 * Returns the byte at index past the read position without consuming it.
	 */
	public synchronized byte peekAt(final int index) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(index >= endPos - startPos) {
			throw new IllegalStateException("Index is out of bounds");
		}

		return buffer[startPos + index];
	}

	public synchronized void get(final byte[] data, final int offset, final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		// A zero-length read returns before the empty check, so it succeeds on an empty buffer.
		if(length == 0) {
			return;
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		System.arraycopy(buffer, startPos, data, offset, length);
		startPos += length;

		notifyAll();
	}

	/**
	 * Allocates and returns a fresh array of exactly length bytes, with the same checks as the
	 * array-filling get.
	 */
	public synchronized byte[] get(final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return new byte[0];
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		final byte[] data = new byte[length];
		System.arraycopy(buffer, startPos, data, 0, length);
		startPos += length;

		notifyAll();

		return data;
	}

	public synchronized byte[] getAll() {
		// On an empty buffer this asks for 0 bytes and returns an empty array instead of throwing.
		return get(getDataAvailable());
	}

	public synchronized byte getBlocking() throws InterruptedException {
		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(startPos < endPos) {
				notifyAll();

				return buffer[startPos++];
			}

			wait();
		}
	}

	public synchronized void getBlocking(final byte[] data) throws InterruptedException {
		getBlocking(data, 0, data.length);
	}

	public synchronized void getBlocking(final byte[] data, final int offset, final int length)
			throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			// Waits until all length bytes are present and then copies them in one step, so a
			// partial read is never taken.
			if(getDataAvailable() >= length) {
				System.arraycopy(buffer, startPos, data, offset, length);
				startPos += length;

				notifyAll();
				return;
			}

			wait();
		}
	}

	public synchronized byte[] getBlocking(final int length) throws InterruptedException {
		if(length == 0) {
			return new byte[0];
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(getDataAvailable() >= length) {
				break;
			}

			wait();
		}

		final byte[] data = new byte[length];
		System.arraycopy(buffer, startPos, data, 0, length);
		startPos += length;

		notifyAll();

		return data;
	}

	public synchronized byte[] getAllBlocking() throws InterruptedException {
		// Takes only what is unread at the moment of the call. If that is 0, it returns an empty
		// array at once without waiting.
		return getBlocking(getDataAvailable());
	}

	public synchronized void remove(final int length) {
		// Checked before the closed state, so remove(0) returns silently even after close.
		if(length == 0) {
			return;
		}

		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		// Discards the bytes by moving the read position only; the array contents are left in
		// place.
		startPos += length;

		notifyAll();
	}

	public synchronized void removeBlocking(final int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(getDataAvailable() >= length) {
				startPos += length;

				notifyAll();
				return;
			}

			wait();
		}
	}

	/**
	 * Waits until at least one element is unread.
	 */
	public synchronized void waitForData() throws InterruptedException {
		waitForData(1);
	}

	public synchronized void waitForData(final int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(getDataAvailable() >= length) {
				// Consumes nothing. It only blocks until length bytes are unread, and then
				// notifies other waiters.
				notifyAll();
				return;
			}

			wait();
		}
	}

	public synchronized byte[] getCopyOfCurrentBuffer() {
		// Passes the read position and the unread count, so the result covers only unread data.
		return ArrayUtil.subArray(buffer, startPos, endPos - startPos);
	}

	@Override
	public synchronized DynamicByteBuffer clone() {
		try {
			final DynamicByteBuffer clone = (DynamicByteBuffer) super.clone();

			clone.buffer = ArrayUtil.copyArray(buffer);

			return clone;
		} catch(final CloneNotSupportedException e) {
			throw new RuntimeException("Cloning failed", e);
		}
	}

}
