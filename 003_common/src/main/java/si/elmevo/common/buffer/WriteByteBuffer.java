/*
 * An append-only byte accumulator whose array grows by doubling, with a floor of 4096 and a cap of
 * maxSize. Only the first getLength bytes of the array returned by getBuffer are valid.
 * getByteArray trims to that length.
 */
package si.elmevo.common.buffer;

public class WriteByteBuffer {

	private final static int DEFAULT_BUFFER_SIZE = 4096;

	private byte[] buffer;

	/**
	 * The count of valid bytes written so far; the array may be longer.
	 */
	private int length = 0;

	private int maxSize = Integer.MAX_VALUE;

	public WriteByteBuffer() {
		this(DEFAULT_BUFFER_SIZE);
	}

	public WriteByteBuffer(final int initialSize) {
		buffer = new byte[initialSize];
	}

	public WriteByteBuffer(final int initialSize, final int maxSize) {
		this(initialSize);

		this.maxSize = maxSize;
	}

	public synchronized void clear() {
		length = 0;
	}

	public synchronized void add(final byte b) {
		// Grows only when the array is full, and throws if the array has already reached maxSize.
		if(length >= buffer.length) {
			if(buffer.length >= maxSize) {
				throw new IllegalStateException("Maximum buffer size reached");
			}

			final byte[] newBuffer = new byte[Math.min(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), maxSize)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}

		buffer[length++] = b;
	}

	public synchronized void add(final byte[] bytes) {
		add(bytes, 0, bytes.length);
	}

	public synchronized void add(final byte[] bytes, final int offset, final int length) {
		final int neededLength = this.length + length;
		if(neededLength > buffer.length) {
			if(neededLength > maxSize) {
				throw new IllegalStateException("Not enough space available in buffer");
			}

			final byte[] newBuffer = new byte[Math.min(
					Math.max(Math.max(DEFAULT_BUFFER_SIZE, buffer.length * 2), neededLength), maxSize)];
			System.arraycopy(buffer, 0, newBuffer, 0, this.length);
			buffer = newBuffer;
		}

		System.arraycopy(bytes, offset, buffer, this.length, length);
		this.length += length;
	}

	public synchronized void add(final WriteByteBuffer byteBuffer) {
		// Appends only the other buffer's valid bytes, not its whole backing array.
		add(byteBuffer.getBuffer(), 0, byteBuffer.getLength());
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return length;
	}

	public int getCurrentBufferSize() {
		return buffer.length;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(final int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized byte[] getByteArray() {
		// When the array is exactly full, the backing array itself is returned rather than a copy,
		// so later writes through either reference affect the same bytes.
		if(length == buffer.length) {
			return buffer;
		}

		final byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);

		return data;
	}

	public boolean isBufferFull() {
		// Compares the written byte count with maxSize, independent of the current array length.
		return length >= maxSize;
	}

	public int getAvailableCapacity() {
		return maxSize - length;
	}

}
