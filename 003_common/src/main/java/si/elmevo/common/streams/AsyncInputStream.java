package si.elmevo.common.streams;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.buffer.DynamicByteBuffer;
import si.elmevo.common.threads.ThreadUtil;

/**
 * Copies the wrapped stream into a DynamicByteBuffer on a background thread; the plain read
 * methods never wait and the readBlocking methods wait for data.
 */
public class AsyncInputStream extends InputStream {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(AsyncInputStream.class);

	private boolean active = true;
	private volatile boolean endOfStream = false;

	private InputStream inputStream;
	private DynamicByteBuffer byteBuffer;
	private Runnable runOnAvailableData = null;

	public AsyncInputStream(final InputStream inputStream) {
		this.inputStream = inputStream;
		this.byteBuffer = new DynamicByteBuffer();

		ThreadUtil.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = new byte[4096];

					while (active) {
						// End of stream stops the loop but keeps this stream active so the
						// buffered tail can still be read.
						int n = inputStream.read(data);
						if (n < 0) {
							// Wakes readers waiting in readBlocking or skipBlocking so they see the end.
							synchronized (byteBuffer) {
								endOfStream = true;
								byteBuffer.notifyAll();
							}
							return;
						}

						byteBuffer.add(data, 0, n);

						// Runs only when bytes arrived; the Throwable catch also covers no
						// callback being set, so reading goes on.
						if (n > 0) {
							try {
								runOnAvailableData.run();
							} catch (Throwable e) {
								LOGGER.trace("Run on available data failed", e);
							}
						}
					}
				} catch (Exception e) {
					LOGGER.trace("Error reading from stream", e);
					return;
				} finally {
					// Any exit of the reader other than end of stream makes every later call
					// throw "Stream is closed", even with bytes still buffered.
					if (!endOfStream) {
						active = false;
					}
				}
			}
		});
	}

	@Override
	public int read() throws IOException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		int available = byteBuffer.getDataAvailable();
		// Unlike InputStream.read(), an empty buffer throws here instead of blocking; -1 is
		// returned only at end of stream.
		if (available < 1) {
			if (endOfStream && byteBuffer.getDataAvailable() < 1) {
				return -1;
			}
			throw new IOException("No data is available");
		}

		return byteBuffer.get();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		int available = byteBuffer.getDataAvailable();
		// Returns 0 rather than blocking when nothing is buffered; callers must poll or use
		// readBlocking.
		if (available == 0) {
			if (endOfStream && byteBuffer.getDataAvailable() == 0) {
				return -1;
			}
			return 0;
		}

		int dataToRead = Math.min(available, len);
		byteBuffer.get(b, off, dataToRead);
		return dataToRead;
	}

	@Override
	public long skip(long n) throws IOException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		int available = byteBuffer.getDataAvailable();
		if (available == 0) {
			return 0;
		}

		// Casting n to int: a value above Integer.MAX_VALUE wraps, so only skips that fit in an
		// int behave as asked.
		int dataToSkip = Math.min(available, (int) n);

		byteBuffer.remove(dataToSkip);

		return dataToSkip;
	}

	@Override
	public void close() throws IOException {
		active = false;
		inputStream.close();
	}

	@Override
	public int available() throws IOException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		return byteBuffer.getDataAvailable();
	}

	public int readBlocking() throws IOException, InterruptedException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		if (!waitForDataOrEnd()) {
			return -1;
		}

		return byteBuffer.getBlocking();
	}

	public int readBlocking(byte[] b) throws IOException, InterruptedException {
		return readBlocking(b, 0, b.length);
	}

	public int readBlocking(byte[] b, int off, int len) throws IOException, InterruptedException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		// After the wait the buffer may still be empty, so 0 can still be returned.
		if (!waitForDataOrEnd()) {
			return -1;
		}

		int available = byteBuffer.getDataAvailable();
		if (available == 0) {
			return 0;
		}

		int dataToRead = Math.min(available, len);
		byteBuffer.get(b, off, dataToRead);
		return dataToRead;
	}

	public long skipBlocking(long n) throws IOException, InterruptedException {
		if (!active) {
			throw new IOException("Stream is closed");
		}

		waitForDataOrEnd();

		int available = byteBuffer.getDataAvailable();
		if (available == 0) {
			return 0;
		}

		int dataToSkip = Math.min(available, (int) n);

		byteBuffer.remove(dataToSkip);

		return dataToSkip;
	}

	/**
	 * Waits on the buffer's monitor, which every add notifies, until data is buffered or the end
	 * of stream is reached; false means the end with nothing left to read.
	 */
	private boolean waitForDataOrEnd() throws InterruptedException {
		synchronized (byteBuffer) {
			while (byteBuffer.getDataAvailable() == 0) {
				if (endOfStream) {
					return false;
				}
				byteBuffer.wait();
			}
			return true;
		}
	}

	public void runOnAvailableData(Runnable runnable) {
		this.runOnAvailableData = runnable;
	}
}
