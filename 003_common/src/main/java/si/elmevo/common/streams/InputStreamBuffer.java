/*
 * Provides an input stream whose bytes come from an in-memory DynamicByteBuffer that other code
 * fills through addToBuffer. A producer pushes data in, and a consumer reads it with the usual
 * InputStream calls. The read methods wait on the buffer for data, while skip and available look
 * only at what is already buffered. Closing closes the buffer and drops it; after that, reads
 * return -1 and additions throw IllegalStateException.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.InputStream;

import si.elmevo.common.buffer.DynamicByteBuffer;

public class InputStreamBuffer extends InputStream {

    private DynamicByteBuffer buffer;

    public InputStreamBuffer() {
        buffer = new DynamicByteBuffer();
    }

    public InputStreamBuffer(int initialSize) {
        buffer = new DynamicByteBuffer(initialSize);
    }

    public InputStreamBuffer(int initialSize, int maxSize) {
        buffer = new DynamicByteBuffer(initialSize, maxSize);
    }

    @Override
    public int read() throws IOException {
        try {
            if (this.buffer == null) {
                return -1;
            }
            // & 0xff maps the signed byte to 0..255, so a 0xFF byte is not mistaken for end of
            // stream (-1).
            return this.buffer.getBlocking() & 0xff;
        } catch (InterruptedException e) {
            throw new IOException("Read was interrupted", e);
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.buffer == null) {
            return -1;
        }

        try {
            // After waiting, the method returns at most what is buffered and does not wait to fill
            // len. With 10 bytes buffered and len 4 it copies 4; with 3 buffered it copies 3.
            this.buffer.waitForData();

            int readDataCount = Math.min(this.buffer.getDataAvailable(), len);
            this.buffer.get(b, off, readDataCount);

            return readDataCount;
        } catch (InterruptedException e) {
            throw new IOException("Read was interrupted", e);
        } catch (IllegalStateException e) {
            // the buffer was closed, treat as end of stream
            return -1;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        if (this.buffer == null) {
            throw new IOException("Stream is closed");
        }

        // Skips only buffered bytes without waiting, so the count returned can be less than n.
        int skipDataCount = Math.min(this.buffer.getDataAvailable(), (int) n);
        this.buffer.remove(skipDataCount);
        return skipDataCount;
    }

    @Override
    public int available() throws IOException {
        if (this.buffer == null) {
            return 0;
        }
        return this.buffer.getDataAvailable();
    }

    /**
     * A second close finds the buffer already null and does nothing.
     */
    @Override
    public void close() {
        if (this.buffer != null) {
            this.buffer.close();
            this.buffer = null;
        }
    }

    public int getAvailableCapacity() {
        return this.buffer.getAvailableCapacity();
    }

    public void addToBuffer(byte b) {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.add(b);
    }

    public void addToBuffer(byte[] data) {
        addToBuffer(data, 0, data.length);
    }

    public void addToBuffer(byte[] data, int offset, int length) {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.add(data, offset, length);
    }

}
