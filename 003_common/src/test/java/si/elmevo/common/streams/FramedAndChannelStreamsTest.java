/*
 * Checks several stream types of this package. The splitter frames blocks that read back whole,
 * and the package's data streams write integers low byte first. The in-memory input and output
 * buffers return what was put in. Blocking wrappers carry data over non-blocking loopback socket
 * channels, and the async stream reads blocking and reports -1 once its source is closed.
 */
package si.elmevo.common.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import si.elmevo.common.network.streams.StreamSplitter;

class FramedAndChannelStreamsTest {

    @Test
    void framedDataAndLittleEndianIntsReadBack() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] small = { 1, 2, 3 };
        byte[] large = "longer than one chunk of eight bytes".getBytes(StandardCharsets.UTF_8);
        // Write-only splitter (no input stream) with 8-byte chunks, so the longer text spans
        // several chunks.
        StreamSplitter writer = new StreamSplitter(buffer, null, 1024, 8);
        writer.writeData(small);
        writer.writeData(large);
        // Read-only splitter over the written bytes, with the same sizes, so the framing matches.
        StreamSplitter reader = new StreamSplitter(null, new ByteArrayInputStream(buffer.toByteArray()), 1024, 8);
        assertArrayEquals(small, reader.readData());
        assertArrayEquals(large, reader.readData());

        buffer.reset();
        // This package's DataOutputStream writes little-endian: 0x01020304 becomes bytes 4, 3, 2,
        // 1, and readInt must rebuild the same value.
        new DataOutputStream(buffer).writeInt(0x01020304);
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, buffer.toByteArray());
        assertEquals(0x01020304, new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())).readInt());
    }

    @Test
    void buffersAndSocketChannelStreamsCarryData() throws Exception {
        byte[] data = "carried".getBytes(StandardCharsets.UTF_8);
        InputStreamBuffer inputBuffer = new InputStreamBuffer();
        // Bytes added to the buffer are read back through its input stream side.
        inputBuffer.addToBuffer(data);
        assertArrayEquals(data, readFully(inputBuffer, data.length));
        OutputStreamBuffer outputBuffer = new OutputStreamBuffer();
        outputBuffer.write(data);
        // The output buffer keeps what was written until getFromBuffer takes the requested number
        // of bytes.
        assertArrayEquals(data, outputBuffer.getFromBuffer(data.length));

        // A loopback channel pair on a free port; the client connects before accept, so accept
        // returns at once.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
                SocketChannel client = SocketChannel.open(server.getLocalAddress()); SocketChannel accepted = server.accept()) {
            // Both channels are non-blocking, so the Blocking wrappers must wait for the channel
            // themselves.
            client.configureBlocking(false);
            accepted.configureBlocking(false);
            new BlockingOutputStream(client).write(data);
            assertArrayEquals(data, readFully(new BlockingInputStream(accepted), data.length));

            // The async stream reads the client channel; the loop collects the echo-free transfer
            // from the accepted side until all 7 bytes arrive.
            AsyncInputStream async = new AsyncInputStream(new BlockingInputStream(client));
            new BlockingOutputStream(accepted).write(data);
            byte[] received = new byte[data.length];
            for (int read = 0; read < data.length;) {
                read += async.readBlocking(received, read, data.length - read);
            }
            assertArrayEquals(data, received);
            async.close();
        }
    }

    @Test
    void asyncStreamGivesMinusOneAtEnd() throws Exception {
        PipedOutputStream writer = new PipedOutputStream();
        AsyncInputStream async = new AsyncInputStream(new PipedInputStream(writer));
        // A byte already written is returned before any end of stream.
        writer.write(7);
        assertEquals(7, async.readBlocking());
        // The writer closes 200 ms later, so readBlocking must first wait and then report the end.
        new Thread(() -> {
            try {
                Thread.sleep(200);
                writer.close();
            } catch (Exception e) {
                // the read below then times out
            }
        }).start();
        // The 5-second timeout fails the test if the end of stream is never reported as -1.
        assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> async.readBlocking()));
    }

    /** Reads exactly length bytes; these streams wait on a read of 0 bytes, so InputStream.readNBytes is not used. */
    private static byte[] readFully(InputStream in, int length) throws Exception {
        // A read of -1 would lower the count, so these streams must return data or wait rather
        // than signal the end here.
        byte[] data = new byte[length];
        for (int read = 0; read < length;) {
            read += in.read(data, read, length - read);
        }
        return data;
    }
}
