/*
 * Holds a growable first-in, first-out queue of chars that threads share, guarded by the object's
 * monitor. Writers append at endPos and readers consume from startPos, so the unread data always
 * sits in buffer[startPos, endPos). When an append would run past the end of the array, the data
 * is either slid back to index 0 or copied into a larger array capped at maxSize. Every method
 * that changes the state calls notifyAll, so threads parked in the blocking variants recheck their
 * conditions. close nulls the array, and any waiter it wakes then throws IllegalStateException.
 */
package si.elmevo.common.buffer;

import java.io.Serializable;

import si.elmevo.common.utils.ArrayUtil;

public class DynamicCharBuffer implements Cloneable, Serializable {

	private static final long serialVersionUID = 7824593589785208081L;

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Backing array, used directly and not copied when passed to the constructor. It becomes null
	 * once close runs.
	 */
	private char[] buffer;

	/**
	 * Index of the next char to read. Reads and removes advance it, and a rewind or a growth
	 * resets it to 0.
	 */
	private int startPos = 0;

	/**
	 * Index one past the last written char, where the next append lands.
	 */
	private int endPos = 0;

	/**
	 * Limits the count of unread chars, not the array directly, though growth also clamps each new
	 * array length to it.
	 */
	private int maxSize = Integer.MAX_VALUE;

	public DynamicCharBuffer() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Both indices stay 0, so the array's existing contents are storage only and not readable
	 * data.
	 */
	public DynamicCharBuffer(char[] data) {
		buffer = data;
	}

	public DynamicCharBuffer(int initialSize) {
		buffer = new char[initialSize];
	}

	public DynamicCharBuffer(int initialSize, int maxSize) {
		this(initialSize);

		this.maxSize = maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Drops all unread data but keeps the array at its current size, then wakes blocked writers.
	 */
	public synchronized void clear() {
		startPos = 0;
		endPos = 0;

		notifyAll();
	}

	/**
	 * Blocked threads woken here see buffer == null and throw.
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
	 * Measured against maxSize rather than the current array length, because the add methods grow
	 * the array lazily.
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
	 * Moves the unread chars down to index 0. A forward loop works because the destination never
	 * lies past the source. Example: startPos 3000 and endPos 4096 move 1096 chars to 0..1095, and
	 * endPos becomes 1096.
	 */
	private void rewind() {
		int len = getDataAvailable();
		for(int i = 0; i < len; i++) buffer[i] = buffer[i + startPos];
		endPos -= startPos;
		startPos = 0;
	}

	public synchronized void add(char b) {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if (isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		// At the array end, a rewind is enough if at least half the array is consumed. Otherwise
		// the data moves to an array of double length, at least DEFAULT_BUFFER_SIZE and at most
		// maxSize. With length 4096, startPos 3000 leads to a rewind, while startPos 100 leads to
		// a new 8192-char array.
		if(endPos >= buffer.length) {
			if (startPos >= buffer.length / 2) {
				rewind();
			} else {
				char[] newBuffer = new char[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];

				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);

				buffer = newBuffer;
				endPos -= startPos;
				startPos = 0;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void add(char[] data) {
		add(data, 0, data.length);
	}

	public synchronized void add(char[] data, int offset, int length) {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if (length == 0) {
			return;
		}

		if (isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		int neededLength = getDataAvailable() + length;

		// The whole block is rejected before anything is written, so an append never lands
		// partially.
		if(neededLength > maxSize) {
			throw new IllegalStateException("Not enough space available in buffer");
		}

		if(endPos + length > buffer.length) {
			// Rewinding is only enough when the new data then fits into the current buffer
			if (startPos >= buffer.length / 2 && neededLength <= buffer.length) {
				rewind();
			} else {
				// Example: length 4096, startPos 100, endPos 4096, adding 200 chars needs 4196.
				// startPos is below 2048, so the new length is min(max(8192, 4196), maxSize) =
				// 8192 and 3996 chars are copied. endPos becomes 3996, then 4196 after the append.
				char[] newBuffer = new char[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE,buffer.length * 2), neededLength), maxSize)];

				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);

				buffer = newBuffer;
				endPos -= startPos;
				startPos = 0;
			}
		}

		System.arraycopy(data, offset, buffer, endPos, length);

		endPos += length;

		notifyAll();
	}

	/**
	 * Waits while the unread count equals maxSize, relying on a reader's notifyAll to wake it.
	 */
	public synchronized void addBlocking(char b) throws InterruptedException {
		while (true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if (!isBufferFull()) {
				break;
			}

			wait(); // Wait for any reads
		}

		if(endPos >= buffer.length) {
			// Unlike add(char), any consumed prefix triggers a rewind. Growth can copy from index
			// 0 because startPos is 0 there.
			if(startPos > 0) {
				rewind();
			} else {
				char[] newBuffer = new char[Math.min(Math.max(DEFAULT_BUFFER_SIZE,buffer.length * 2), maxSize)];

				System.arraycopy(buffer, 0, newBuffer, 0, endPos);

				buffer = newBuffer;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void addBlocking(char[] data) throws InterruptedException {
		addBlocking(data, 0, data.length);
	}

	public synchronized void addBlocking(char[] data, int offset, int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		int neededLength;

		while (true) {
			neededLength = getDataAvailable() + length;

			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			// Waits until the whole block fits under maxSize. A block longer than maxSize stays
			// here until close makes the loop throw.
			if (neededLength <= maxSize) {
				break;
			}

			wait(); // Wait for any reads
		}

		if(endPos + length > buffer.length) {
			// A consumed prefix at least as long as the block guarantees a fit after the rewind,
			// since endPos - startPos + length <= endPos <= buffer.length.
			if (startPos >= length) {
				rewind();
			} else {
				char[] newBuffer = new char[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), neededLength), maxSize)];

				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);

				buffer = newBuffer;
				endPos -= startPos;
				startPos = 0;
			}
		}

		System.arraycopy(data, offset, buffer, endPos, length);

		endPos += length;

		notifyAll();
	}

	public synchronized char get() {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if (startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		// Notifying before the increment is harmless, because waiters only resume after this
		// synchronized method returns.
		notifyAll();

		return buffer[startPos++];
	}

	public synchronized void get(char[] data) {
		get(data, 0, data.length);
	}

	/**
	 * Reads without consuming anything. Index 0 is the char the next get would return.
	 */
	public synchronized char peekAt(int index) {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if (startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(index >= endPos - startPos) {
			throw new IllegalStateException("Index is out of bounds");
		}

		return buffer[startPos + index];
	}

	public synchronized void get(char[] data, int offset, int length) {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return;
		}

		if (startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if (getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		System.arraycopy(buffer, startPos, data, offset, length);

		startPos += length;

		notifyAll();
	}

	/**
	 * Always returns a new array. A length of 0 returns an empty array even when the buffer is
	 * empty.
	 */
	public synchronized char[] get(int length) {
		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return new char[0];
		}

		if (startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if (getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		char[] data = new char[length];

		System.arraycopy(buffer, startPos, data, 0, length);

		startPos += length;

		notifyAll();

		return data;
	}

	/**
	 * On an empty buffer this is get(0), which returns an empty array instead of throwing.
	 */
	public synchronized char[] getAll() {
		return get(getDataAvailable());
	}

	public synchronized char getBlocking() throws InterruptedException {
		while (true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if (startPos < endPos) {
				break;
			}

			wait(); // Wait for any adds
		}

		notifyAll();

		return buffer[startPos++];
	}


	public synchronized void getBlocking(char[] data) throws InterruptedException {
		getBlocking(data, 0, data.length);
	}

	public synchronized void getBlocking(char[] data, int offset, int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while (true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			// The copy happens only once the whole length is present, so reads are all or nothing.
			if (getDataAvailable() >= length) {

				System.arraycopy(buffer, startPos, data, offset, length);

				startPos += length;

				notifyAll();

				break;
			}

			wait(); // Wait for any writes
		}
	}

	public synchronized char[] getBlocking(int length) throws InterruptedException {
		if(length == 0) {
			return new char[0];
		}

		while (true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if (getDataAvailable() >= length) {
				break;
			}

			wait(); // Wait for any writes
		}

		char[] data = new char[length];

		System.arraycopy(buffer, startPos, data, 0, length);

		startPos += length;

		notifyAll();

		return data;
	}

	/**
	 * Does not wait for data: the count is taken at call time, so an empty buffer returns an empty
	 * array at once.
	 */
	public synchronized char[] getAllBlocking() throws InterruptedException {
		return getBlocking(getDataAvailable());
	}

	/**
	 * Advances the read index without copying. A length of 0 returns before the closed check.
	 */
	public synchronized void remove(int length) {
		if(length == 0) {
			return;
		}

		if (buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if (startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if (getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		startPos += length;

		notifyAll();
	}

	public synchronized void removeBlocking(int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if (getDataAvailable() >= length) {
				break;
			}

			wait(); // Wait for any writes
		}

		startPos += length;

		notifyAll();
	}

	public synchronized void waitForData() throws InterruptedException {
		waitForData(1);
	}

	/**
	 * Only waits and consumes nothing. The final notifyAll just wakes the other waiters again.
	 */
	public synchronized void waitForData(int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while (true) {
			if (buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if (getDataAvailable() >= length) {
				break;
			}

			wait(); // Wait for any writes
		}

		notifyAll();
	}

	/**
	 * Creates a copy of the unread data in the buffer.
	 */
	public synchronized char[] getCopyOfCurrentBuffer() {
		return ArrayUtil.subArray(buffer, startPos, endPos - startPos);
	}

	@Override
	public synchronized DynamicCharBuffer clone() {
		try {
			// super.clone copies the indices and maxSize. The array field is then replaced with
			// ArrayUtil.copyArray's result.
			DynamicCharBuffer clone = (DynamicCharBuffer)super.clone();
			clone.buffer = ArrayUtil.copyArray(buffer);

			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Cloning failed", e);
		}
	}
}
