/*
 * Reads messages framed by a type byte from the wrapped stream and returns each whole message from
 * readData. A small message arrives in one frame. A larger one arrives as an announcement frame
 * with an id and total length, followed by content frames that carry chunks for that id, possibly
 * interleaved with frames of other messages. Partial messages wait in dataMap between calls, so
 * state carries over from one readData call to the next. lastActivityAt records when frame data
 * last arrived.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import si.elmevo.common.buffer.WriteByteBuffer;

public class SplitterInputStream extends DataInputStream {

    /**
     * Frame types: 0 is a whole message with its length, 1 announces an id and total length, and 2
     * carries one chunk for an announced id.
     */
    private static final int DATA_FULL = 0;
    private static final int DATA_INFO = 1;
    private static final int DATA_CONTENT = 2;

    private int maxMessageSize;
    private long lastActivityAt = Long.MIN_VALUE;
    /**
     * Maps a message id to the buffer being filled. An entry is removed once its buffer is full,
     * and a repeated announcement for the same id replaces the earlier buffer.
     */
    private final Map<Integer, WriteByteBuffer> dataMap = new HashMap<Integer, WriteByteBuffer>();

    public SplitterInputStream(InputStream inputStream, int maxMessageSize) {
        super(inputStream);
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Loops over frames until one completes a message, so announcement frames and chunks that
     * leave a message incomplete do not return. An unknown type byte, a negative or oversize
     * length, an unknown id or an early end of stream throws IOException. The method is
     * synchronized so that two callers cannot split one frame between them.
     */
    public synchronized byte[] readData() throws IOException {
        while (true) {
            int c = readUnsignedByte();

            if (c == DATA_FULL) {
                int dataLength = readInt();

                if (dataLength < 0) {
                    throw new IOException("Received data length " + dataLength + " is invalid");
                }

                // With maxMessageSize 1024, a length of 2000 is rejected before any array is
                // allocated.
                if (dataLength > maxMessageSize) {
                    throw new IOException("Received data length " + dataLength + " is too big");
                }

                byte[] data = new byte[dataLength];

                int dataRead = 0;
                // read may return fewer bytes than asked, so the loop repeats until the whole
                // payload has arrived.
                while (dataRead < dataLength) {
                    int n = read(data, dataRead, dataLength - dataRead);
                    if (n < 0) {
                        throw new IOException("End of stream reached");
                    }
                    dataRead += n;
                    lastActivityAt = System.currentTimeMillis();
                }

                return data;
            } else if (c == DATA_INFO) {
                int dataId = readInt();
                int dataLength = readInt();

                if (dataLength < 0) {
                    throw new IOException("Received data length " + dataLength + " is invalid");
                }

                if (dataLength > maxMessageSize) {
                    throw new IOException("Received data length " + dataLength + " is too big");
                }

                dataMap.put(dataId, new WriteByteBuffer(dataLength, dataLength));
                lastActivityAt = System.currentTimeMillis();
            } else if (c == DATA_CONTENT) {
                int dataId = readInt();
                int chunkLength = readInt();

                if (chunkLength < 0) {
                    throw new IOException("Received chunk length " + chunkLength + " is invalid");
                }

                if (chunkLength > maxMessageSize) {
                    throw new IOException("Received chunk length " + chunkLength + " is too big");
                }

                WriteByteBuffer byteBuffer = dataMap.get(dataId);
                lastActivityAt = System.currentTimeMillis();

                // A chunk for an id that was never announced, or whose message was already
                // completed and removed, is rejected here.
                if (byteBuffer == null) {
                    throw new IOException("Invalid data id received '" + dataId + "'");
                }

                byte[] data = new byte[chunkLength];

                int dataRead = 0;
                while (dataRead < chunkLength) {
                    int n = read(data, dataRead, chunkLength - dataRead);
                    if (n < 0) {
                        throw new IOException("End of stream reached");
                    }
                    dataRead += n;
                    lastActivityAt = System.currentTimeMillis();
                }

                byteBuffer.add(data);

                // If a 250-byte message is announced and chunks of 100, 100 and 50 follow, the
                // third chunk fills the buffer and the whole message is returned.
                if (byteBuffer.isBufferFull()) {
                    dataMap.remove(dataId);
                    return byteBuffer.getBuffer();
                }
            } else {
                throw new IOException("Unexpected data received '" + c + "'");
            }
        }
    }

    public long getLastActivityAt() {
        return lastActivityAt;
    }

}
