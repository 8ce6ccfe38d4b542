/*
 * Reads a stream of length-prefixed encrypted frames and serves their decrypted bytes. Each frame
 * is an int length followed by that many bytes, decrypted as a whole into the buffer. Reads drain
 * the buffer and fetch the next frame only once the buffer is empty.
 */
package si.elmevo.common.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import si.elmevo.common.buffer.ReadByteBuffer;
import si.elmevo.common.encryption.Decryptor;

public class EncryptedInputStream extends InputStream {

	private DataInputStream inputStream;

	private Decryptor decryptor;

	private boolean closed = false;

	private boolean endOfStream = false;

	/**
	 * Starts empty, so the first read triggers readData.
	 */
	private ReadByteBuffer buffer = new ReadByteBuffer(new byte[0]);

	private int maxMessageSize = 256 * 1024 * 1024; // 256 MB max

	public EncryptedInputStream(InputStream inputStream, Decryptor decryptor) {
		this.inputStream = new DataInputStream(inputStream);
		this.decryptor = decryptor;
	}

	private void readData() throws IOException {
		int length;
		try {
			// End of input between frames is reported as end of stream; running out inside a
			// frame's body is not caught here.
			length = inputStream.readInt();
		} catch (EOFException e) {
			endOfStream = true;
			return;
		}
		if (length > maxMessageSize) {
			throw new IOException("Received array length " + length + " is too big");
		}
		byte[] data = inputStream.readBytes(length);
		buffer = new ReadByteBuffer(decryptor.decrypt(data));
	}

	@Override
	public synchronized int read() throws IOException {
		if (closed) {
			throw new IOException("Stream is closed");
		}
		// Loops because a frame may decrypt to zero bytes, in which case another frame is read.
		while (buffer.isBufferEmpty()) {
			readData();
			if (endOfStream) {
				return -1;
			}
		}
		return buffer.get() & 255;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (closed) {
			throw new IOException("Stream is closed");
		}
		while (buffer.isBufferEmpty()) {
			readData();
			if (endOfStream) {
				return -1;
			}
		}
		// Returns at most the current frame's remaining bytes per call, even if len is larger.
		int bytesToRead = Math.min(buffer.getDataAvailable(), len);
		buffer.get(b, off, bytesToRead);
		return bytesToRead;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		inputStream.close();
	}

	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

}
