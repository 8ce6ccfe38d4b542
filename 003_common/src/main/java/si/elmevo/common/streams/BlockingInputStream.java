/*
 * Wraps a SocketChannel as an InputStream whose reads poll the channel until data arrives, the
 * channel reports end of stream, or close() clears the active flag. A read that returns zero bytes
 * sleeps before the next try. The sleep is either a fixed retryDelay or a backoff stepping through
 * DELAYS, and any successful read resets the backoff.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class BlockingInputStream extends InputStream {

	/**
	 * Backoff steps in milliseconds; the counter stops advancing past the last entry, so from the
	 * eleventh consecutive empty read on, each wait is 500.
	 */
	private final static int[] DELAYS = {1, 5, 10, 20, 50, 100, 200, 300, 400, 500};

	private boolean active = true;

	private SocketChannel socketChannel;
	private int retryCounter = 0;
	/**
	 * Zero or less selects the DELAYS backoff; a positive value is a fixed wait in milliseconds.
	 */
	private int retryDelay = 0;

	public BlockingInputStream(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public BlockingInputStream(SocketChannel socketChannel, int retryDelay) {
		this.socketChannel = socketChannel;
		this.retryDelay = retryDelay;
	}

	@Override
	public int read() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		while (active) {
			int n = socketChannel.read(buffer);
			if (n < 0) {
				return -1;
			}
			if (n == 0) {
				sleep();
			} else {
				retryCounter = 0;
				return buffer.array()[0] & 0xFF;
			}
		}
		throw new IOException("Stream is closed");
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(len);
		while (active) {
			int n = socketChannel.read(buffer);
			if (n < 0) {
				return -1;
			}
			if (n == 0) {
				sleep();
			} else {
				System.arraycopy(buffer.array(), 0, b, off, n);
				retryCounter = 0;
				return n;
			}
		}
		throw new IOException("Stream is closed");
	}

	@Override
	public long skip(long n) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate((int) n);
		while (active) {
			int s = socketChannel.read(buffer);
			if (s < 0) {
				// Skipped bytes come from one channel read and are discarded; -1 is returned at
				// end of stream.
				return -1;
			}
			if (s == 0) {
				sleep();
				continue;
			} else {
				retryCounter = 0;
				return s;
			}
		}
		throw new IOException("Stream is closed");
	}

	@Override
	public void close() throws IOException {
		active = false;
		socketChannel.close();
	}

	protected void sleep() {
		if (retryDelay > 0) {
			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException e) {
				// ignore
			}
			return;
		}

		int delay = DELAYS[DELAYS.length - 1];

		if (retryCounter < DELAYS.length) {
			delay = DELAYS[retryCounter];
			retryCounter++;
		}

		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// ignore
		}

	}

}
