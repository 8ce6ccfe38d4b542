/*
 * Wraps an input stream, passing plain reads straight through, and adds exact reads of an unsigned
 * byte, a little-endian 32-bit int and a fixed-length byte array. Each of these throws
 * EOFException if the stream ends early.
 */
package si.elmevo.common.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what {@link DataOutputStream} writes, in the same little-endian byte order.
 */
public class DataInputStream extends InputStream {

	private InputStream inputStream;

	public DataInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public int read() throws IOException {
		return inputStream.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return inputStream.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	public int readUnsignedByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public int readInt() throws IOException {
		int b0 = readUnsignedByte();
		int b1 = readUnsignedByte();
		int b2 = readUnsignedByte();
		int b3 = readUnsignedByte();
		// Least significant byte first: bytes 01 00 00 00 give 1, and a last byte of 0x80 or more
		// gives a negative int.
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	public byte[] readBytes(int length) throws IOException {
		byte[] data = new byte[length];
		int dataRead = 0;
		while (dataRead < length) {
			// read may return fewer bytes than requested, so the loop continues until the array is
			// full.
			int n = read(data, dataRead, length - dataRead);
			if (n < 0) {
				throw new EOFException();
			}
			dataRead += n;
		}
		return data;
	}

}
