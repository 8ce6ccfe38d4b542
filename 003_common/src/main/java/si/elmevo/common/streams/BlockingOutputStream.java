/*
 * Wraps a SocketChannel as an OutputStream whose writes loop on the channel until all bytes are
 * written, sleeping whenever a write accepts zero bytes. Waits use a fixed retryDelay or the
 * DELAYS backoff, which is reset after each write that makes progress. close() clears the active
 * flag and closes the channel.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class BlockingOutputStream extends OutputStream {

	private final static int[] DELAYS = {1, 5, 10, 20, 50, 100, 200, 300, 400, 500};

	private boolean active = true;

	private SocketChannel socketChannel;
	private int retryCounter = 0;
	private int retryDelay = 0;

	public BlockingOutputStream(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public BlockingOutputStream(SocketChannel socketChannel, int retryDelay) {
		this.socketChannel = socketChannel;
		this.retryDelay = retryDelay;
	}

	@Override
	public void write(int b) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte) b);
		buffer.flip();
		while (active) {
			int n = socketChannel.write(buffer);
			if (n < 0) {
				throw new IOException("Stream is closed");
			}
			if (n == 0) {
				sleep();
			} else {
				retryCounter = 0;
				return;
			}
		}
		throw new IOException("Stream is closed");
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null) {
			return;
		}
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Null arrays, empty arrays and zero lengths write nothing and raise no error.
		if (b == null || b.length == 0 || len == 0) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(b, off, len);
		buffer.flip();

		// Partial writes advance the buffer's position, so each loop pass sends only the
		// remainder; for len 10 written as 6 then 4, the loop returns after the second write.
		int written = 0;
		while (active) {
			int n = socketChannel.write(buffer);
			if (n < 0) {
				throw new IOException("Stream is closed");
			}
			if (n == 0) {
				sleep();
				continue;
			}
			retryCounter = 0;
			written += n;
			if (written >= len) {
				return;
			}
		}
		throw new IOException("Stream is closed");
	}

	@Override
	public void close() throws IOException {
		active = false;
		socketChannel.close();
	}

	/**
	 * Consecutive empty writes wait 1 ms, then 5, 10 and so on, up to 500 ms.
	 */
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
