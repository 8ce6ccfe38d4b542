/*
 * Provides an output stream that keeps written bytes in an in-memory DynamicByteBuffer instead of
 * passing them on. A writer uses ordinary OutputStream calls, and other code takes the bytes out
 * with the getFromBuffer methods. Writes go through addBlocking and turn an interruption into an
 * IOException. The getFromBuffer methods come in non-blocking forms and blocking forms that may
 * throw InterruptedException. After close the buffer is dropped, so writes throw IOException and
 * the size and getFromBuffer methods throw IllegalStateException.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.OutputStream;

import si.elmevo.common.buffer.DynamicByteBuffer;

public class OutputStreamBuffer extends OutputStream {

    private DynamicByteBuffer buffer;

    public OutputStreamBuffer() {
        buffer = new DynamicByteBuffer();
    }

    public OutputStreamBuffer(int initialSize) {
        buffer = new DynamicByteBuffer(initialSize);
    }

    public OutputStreamBuffer(int initialSize, int maxSize) {
        buffer = new DynamicByteBuffer(initialSize, maxSize);
    }

    @Override
    public void write(int b) throws IOException {
        try {
            if (this.buffer == null) {
                throw new IOException("Stream is closed");
            }
            // The int is cast to byte, keeping only its low 8 bits, as OutputStream.write
            // specifies.
            this.buffer.addBlocking((byte) b);
        } catch (InterruptedException e) {
            // Interruption is rethrown as an IOException with the cause kept, since write cannot
            // declare InterruptedException.
            throw new IOException("Write was interrupted", e);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.buffer == null) {
            throw new IOException("Stream is closed");
        }
        try {
            this.buffer.addBlocking(b, off, len);
        } catch (InterruptedException e) {
            throw new IOException("Write was interrupted", e);
        }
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

    /**
     * Reports how many written bytes have not yet been taken out, not the buffer's capacity.
     */
    public int getBufferSize() {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        return this.buffer.getDataAvailable();
    }

    /**
     * The non-blocking forms pass straight to the buffer's get methods, so what happens when too
     * little is buffered depends on the buffer.
     */
    public byte getFromBuffer() {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        return this.buffer.get();
    }

    public void getFromBuffer(byte[] data) {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.get(data);
    }

    public void getFromBuffer(byte[] data, int offset, int length) {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.get(data, offset, length);
    }

    public byte[] getFromBuffer(int length) {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        return this.buffer.get(length);
    }

    /**
     * The blocking forms let a consumer wait for the writer instead of polling getBufferSize.
     */
    public byte getFromBufferBlocking() throws InterruptedException {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        return this.buffer.getBlocking();
    }

    public void getFromBufferBlocking(byte[] data) throws InterruptedException {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.getBlocking(data);
    }

    public void getFromBufferBlocking(byte[] data, int offset, int length) throws InterruptedException {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        this.buffer.getBlocking(data, offset, length);
    }

    public byte[] getFromBufferBlocking(int length) throws InterruptedException {
        if (this.buffer == null) {
            throw new IllegalStateException("Stream is closed");
        }

        return this.buffer.getBlocking(length);
    }

}
