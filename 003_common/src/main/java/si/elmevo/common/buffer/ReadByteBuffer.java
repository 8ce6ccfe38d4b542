/*
 * A single-pass reader over a fixed byte array: each get returns the next bytes and advances one
 * position, with no writing or rewinding.
 */
package si.elmevo.common.buffer;

public class ReadByteBuffer {

	private byte[] buffer;

	private int position = 0;

	public ReadByteBuffer(final byte[] bytes) {
		this.buffer = bytes;
	}

	public synchronized byte get() {
		if(position >= buffer.length) {
			throw new IllegalStateException("Buffer is empty");
		}

		return buffer[position++];
	}

	public synchronized byte[] get(final int length) {
		// The empty check comes first, so even a zero-length read throws once every byte has been
		// consumed.
		if(position >= buffer.length) {
			throw new IllegalStateException("Buffer is empty");
		}

		// Example: with a 10-byte array at position 8, asking for 3 gives 11 > 10 and throws. The
		// position is unchanged.
		if(position + length > buffer.length) {
			throw new IllegalStateException("Not enough space available in buffer");
		}

		final byte[] data = new byte[length];
		System.arraycopy(buffer, position, data, 0, length);
		position += length;

		return data;
	}

	public synchronized void get(final byte[] data) {
		get(data, 0, data.length);
	}

	public synchronized void get(final byte[] data, final int offset, final int length) {
		if(position >= buffer.length) {
			throw new IllegalStateException("Buffer is empty");
		}

		if(position + length > buffer.length) {
			throw new IllegalStateException("Not enough space available in buffer");
		}

		System.arraycopy(buffer, position, data, offset, length);
		position += length;
	}

	public boolean isBufferEmpty() {
		return position >= buffer.length;
	}

	public int getDataAvailable() {
		return buffer.length - position;
	}

}
