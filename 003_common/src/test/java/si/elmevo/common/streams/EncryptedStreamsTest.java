/*
 * Round-trips data through two kinds of framed streams. An encrypting writer with 100-byte frames
 * feeds a decrypting reader through a pipe, and the bytes must come back in order across the frame
 * boundaries. A splitter writer with 8-byte chunks fills a buffer, and a splitter reader must
 * return each written block whole.
 */
package si.elmevo.common.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import si.elmevo.common.encryption.AesEncryptorDecryptor;

class EncryptedStreamsTest {

    @Test
    void framesWrittenEncryptedAreReadBack() throws Exception {
        AesEncryptorDecryptor aes = new AesEncryptorDecryptor("secret");
        // The pipe buffer is 64 KiB, so every encrypted write fits before any read; one thread
        // does both, and a full pipe would block it forever.
        PipedInputStream pipeIn = new PipedInputStream(64 * 1024);
        // 100 is the frame size, so the 250-byte array crosses frame boundaries.
        EncryptedOutputStream out = new EncryptedOutputStream(new PipedOutputStream(pipeIn), aes, 100);
        EncryptedInputStream in = new EncryptedInputStream(pipeIn, aes);

        byte[] first = "first message".getBytes(StandardCharsets.UTF_8);
        byte[] second = new byte[250]; // larger than bufferSize: three frames
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) i;
        }
        // One frame each for the text, the single byte and the array; the reader must return them
        // in order regardless of how they were framed.
        out.write(first);
        out.write(7);
        out.write(second);

        assertArrayEquals(first, readFully(in, first.length));
        assertArrayEquals(new byte[] { 7 }, readFully(in, 1));
        assertArrayEquals(second, readFully(in, second.length));
        out.close();
        in.close();
    }

    @Test
    void splitterReadsWhatSplitterWrites() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Chunks of 8 bytes, so the 32-byte text spans several chunks while the 3-byte array fits
        // in one.
        SplitterOutputStream out = new SplitterOutputStream(buffer, 8);
        byte[] small = { 1, 2, 3 };
        byte[] large = "split into chunks of eight bytes".getBytes(StandardCharsets.UTF_8);
        out.writeData(small);
        out.writeData(large);

        // 1024 is the reader's limit, which is well above either block's size.
        SplitterInputStream in = new SplitterInputStream(new ByteArrayInputStream(buffer.toByteArray()), 1024);
        assertArrayEquals(small, in.readData());
        assertArrayEquals(large, in.readData());
    }

    /**
     * Loops because a single read may return fewer bytes than asked, for example at a frame's end.
     */
    private static byte[] readFully(EncryptedInputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            read += in.read(data, read, length - read);
        }
        return data;
    }
}
