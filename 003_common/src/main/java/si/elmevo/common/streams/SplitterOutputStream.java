/*
 * Writes whole byte arrays as framed messages for SplitterInputStream to reassemble, using the
 * same three frame types. An array up to chunkSize goes out as one frame. A larger one gets an id
 * from indexCounter, an announcement frame, and then chunks of at most chunkSize. Each frame is
 * written under the instance lock, so threads can share the stream, and messages from different
 * threads interleave only between whole frames.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.OutputStream;

public class SplitterOutputStream extends DataOutputStream {

    private static final int DATA_FULL = 0;
    private static final int DATA_INFO = 1;
    private static final int DATA_CONTENT = 2;

    /**
     * Ids start at the lowest int and go up by one for each split message, wrapping around after
     * 2^32 of them.
     */
    private int indexCounter = Integer.MIN_VALUE;
    private int chunkSize;
    private long lastActivityAt = Long.MIN_VALUE;

    public SplitterOutputStream(OutputStream outputStream, int chunkSize) {
        super(outputStream);
        this.chunkSize = chunkSize;
    }

    public void writeData(byte[] data) throws IOException {
        if (data.length <= chunkSize) {
            synchronized (this) {
                writeUnsignedByte(DATA_FULL);
                writeInt(data.length);
                write(data);
                flush();
                lastActivityAt = System.currentTimeMillis();
            }
        } else {
            int dataId;

            synchronized (this) {
                dataId = indexCounter++;

                writeUnsignedByte(DATA_INFO);
                writeInt(dataId);
                writeInt(data.length);
            }

            lastActivityAt = System.currentTimeMillis();

            int bytesWritten = 0;
            while (bytesWritten < data.length) {
                // With chunkSize 100 and a 250-byte array, this gives chunks of 100, 100 and 50.
                int bytesToWrite = Math.min(chunkSize, data.length - bytesWritten);

                synchronized (this) {
                    writeUnsignedByte(DATA_CONTENT);
                    writeInt(dataId);
                    writeInt(bytesToWrite);
                    write(data, bytesWritten, bytesToWrite);
                }

                bytesWritten += bytesToWrite;
                lastActivityAt = System.currentTimeMillis();
            }

            // A split message is flushed once, after all of its chunks.
            synchronized (this) {
                flush();
            }
        }
    }

    public long getLastActivityAt() {
        return lastActivityAt;
    }

}
