/*
 * A growable first-in, first-out queue of floats held in one array, with the same layout and
 * thread rules as the byte queue. Writers append at endPos and readers consume from startPos. A
 * write that reaches the array's end either shifts unread values to index 0 or copies them into a
 * larger array of at most maxSize elements. Each mutating method is synchronized and calls
 * notifyAll, so the blocking methods' wait() loops re-test their condition after any change, and
 * close sets the array to null so that blocked threads wake and throw IllegalStateException.
 */
package si.elmevo.common.buffer;

import java.io.Serializable;

import si.elmevo.common.utils.ArrayUtil;

public class DynamicFloatBuffer implements Cloneable, Serializable {

	private static final long serialVersionUID = -3723710421703693456L;

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Unread values are buffer[startPos, endPos). The part before startPos has been consumed and
	 * is reused only after a rewind or a regrow.
	 */
	private float[] buffer;

	private int startPos = 0;
	private int endPos = 0;

	/**
	 * Bounds the number of unread values and the length of any grown array. With the default
	 * value, growth is limited in practice by array allocation.
	 */
	private int maxSize = Integer.MAX_VALUE;

	public DynamicFloatBuffer() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * The supplied array is used as storage with no readable values, because both positions stay
	 * 0.
	 */
	public DynamicFloatBuffer(final float[] data) {
		this.buffer = data;
	}

	public DynamicFloatBuffer(final int initialSize) {
		this.buffer = new float[initialSize];
	}

	public DynamicFloatBuffer(final int initialSize, final int maxSize) {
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
	 * Resets both positions without touching the array, and wakes writers waiting for space.
	 */
	public synchronized void clear() {
		startPos = 0;
		endPos = 0;

		notifyAll();
	}

	/**
	 * Dropping the array makes blocked readers and writers fail on their next loop check.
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
	 * Counts unread values against maxSize, not against the current array length.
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
	 * Shifts unread values to the front in ascending order, which is correct since each target
	 * index is below its source. Example: startPos 2100 and endPos 4096 give 1996 values at
	 * 0..1995.
	 */
	private void rewind() {
		final int len = getDataAvailable();

		for(int i = 0; i < len; i++) {
			buffer[i] = buffer[i + startPos];
		}

		endPos -= startPos;
		startPos = 0;
	}

	public synchronized void add(final float b) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		// Example with a 4096 array: if startPos is 2100, which is at least 2048, the values are
		// rewound in place. If startPos is 500, the array is regrown.
		if(endPos >= buffer.length) {
			if(startPos >= (buffer.length / 2)) { // we rewind if array is full
													// and is at least half
													// empty
				rewind();
			} else {
				// Doubles the length with a floor of 4096, capped at maxSize. For example, 4096
				// becomes 8192, and with maxSize 6000 it becomes 6000.
				final float[] newBuffer = new float[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];
				System.arraycopy(buffer, startPos, newBuffer, 0, endPos - startPos);
				buffer = newBuffer;

				endPos -= startPos;
				startPos = 0;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void add(final float[] data) {
		add(data, 0, data.length);
	}

	public synchronized void add(final float[] data, final int offset, final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return;
		}

		if(isBufferFull()) {
			throw new IllegalStateException("Maximum buffer size reached");
		}

		// The unread count after the write. Checking it first means an oversized write throws
		// before any state changes.
		final int neededLength = getDataAvailable() + length;

		if(neededLength > maxSize) {
			throw new IllegalStateException("Not enough space available in buffer");
		}

		if(endPos + length > buffer.length) {
			// Rewinding needs both that half the array has been consumed and that all values fit.
			// Example: array 4096, startPos 3000, endPos 4096, adding 200 gives neededLength 1296,
			// so a rewind is enough.
			if(startPos >= (buffer.length / 2) && neededLength <= buffer.length) { // we rewind if array is
																					// at least half empty and
																					// the new data fits
				rewind();
			} else {
				// Taking the max with neededLength lets a single big write fit after one copy. For
				// example, adding 9000 to an empty 4096 array gives a 9000-element array.
				final float[] newBuffer = new float[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE,
						buffer.length * 2), neededLength), maxSize)];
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
	 * Blocks while the unread count equals maxSize. It rewinds whenever any consumed space is at
	 * the front and otherwise grows.
	 */
	public synchronized void addBlocking(final float b) throws InterruptedException {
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
				final float[] newBuffer = new float[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];
				// startPos is 0 here, so copying from index 0 moves exactly the unread values.
				System.arraycopy(buffer, 0, newBuffer, 0, endPos);
				buffer = newBuffer;
			}
		}

		buffer[endPos++] = b;

		notifyAll();
	}

	public synchronized void addBlocking(final float[] data) throws InterruptedException {
		addBlocking(data, 0, data.length);
	}

	public synchronized void addBlocking(final float[] data, final int offset, final int length)
			throws InterruptedException {
		if(length == 0) {
			return;
		}

		int neededLength;
		while(true) {
			// Re-evaluated after each wake, since reads and clears change the unread count.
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
			// With at least length free slots at the front, the shifted data plus the new values
			// end no later than the old endPos, so no growth is needed.
			if(startPos >= length) { // we rewind if there is at least length
										// elements of space freed up in the
										// beginning of the array
				rewind();
			} else {
				final float[] newBuffer = new float[Math.min(Math.max(Math.max(DEFAULT_BUFFER_SIZE,
						buffer.length * 2), neededLength), maxSize)];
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

	public synchronized float get() {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		// The lock is still held, so woken threads see the advanced startPos.
		notifyAll();

		return buffer[startPos++];
	}

	public synchronized void get(final float[] data) {
		get(data, 0, data.length);
	}

	public synchronized void get(final float[] data, final int offset, final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		// Zero-length reads succeed even when nothing is unread.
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
	 * Returns a new array of exactly length values and advances the read position by that amount.
	 */
	public synchronized float[] get(final int length) {
		if(buffer == null) {
			throw new IllegalStateException("Buffer is closed");
		}

		if(length == 0) {
			return new float[0];
		}

		if(startPos >= endPos) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(getDataAvailable() < length) {
			throw new IllegalStateException("Not enough data available in buffer");
		}

		final float[] data = new float[length];
		System.arraycopy(buffer, startPos, data, 0, length);
		startPos += length;

		notifyAll();

		return data;
	}

	public synchronized float[] getAll() {
		// Reads the current unread count, so an empty buffer yields an empty array.
		return get(getDataAvailable());
	}

	public synchronized float getBlocking() throws InterruptedException {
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

	public synchronized void getBlocking(final float[] data) throws InterruptedException {
		getBlocking(data, 0, data.length);
	}

	public synchronized void getBlocking(final float[] data, final int offset, final int length)
			throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			// All length values must be unread before any are taken, so a read is never partial.
			if(getDataAvailable() >= length) {
				System.arraycopy(buffer, startPos, data, offset, length);
				startPos += length;

				notifyAll();
				return;
			}

			wait();
		}
	}

	public synchronized float[] getBlocking(final int length) throws InterruptedException {
		if(length == 0) {
			return new float[0];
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

		final float[] data = new float[length];
		System.arraycopy(buffer, startPos, data, 0, length);
		startPos += length;

		notifyAll();

		return data;
	}

	public synchronized float[] getAllBlocking() throws InterruptedException {
		// Does not wait when nothing is unread; it returns an empty array.
		return getBlocking(getDataAvailable());
	}

	public synchronized void remove(final int length) {
		// Returns before the closed check, so a zero-length remove never throws.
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
	 * Blocks until at least one unread value exists.
	 */
	public synchronized void waitForData() throws InterruptedException {
		waitForData(1);
	}

	/**
	 * Only waits, consuming nothing, and passes the wakeup on to other waiters.
	 */
	public synchronized void waitForData(final int length) throws InterruptedException {
		if(length == 0) {
			return;
		}

		while(true) {
			if(buffer == null) {
				throw new IllegalStateException("Buffer is closed");
			}

			if(getDataAvailable() >= length) {
				notifyAll();
				return;
			}

			wait();
		}
	}

	public synchronized float[] getCopyOfCurrentBuffer() {
		// The offset and count passed here select only the unread values.
		return ArrayUtil.subArray(buffer, startPos, endPos - startPos);
	}

	@Override
	public synchronized DynamicFloatBuffer clone() {
		try {
			final DynamicFloatBuffer clone = (DynamicFloatBuffer) super.clone();

			clone.buffer = ArrayUtil.copyArray(buffer);

			return clone;
		} catch(final CloneNotSupportedException e) {
			throw new RuntimeException("Cloning failed", e);
		}
	}

}
