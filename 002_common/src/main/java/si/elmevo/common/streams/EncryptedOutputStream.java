package si.elmevo.common.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import si.elmevo.common.encryption.Encryptor;

/**
 * Writes each chunk of at most bufferSize bytes as a frame read by {@link EncryptedInputStream}: a
 * 4-byte length followed by that many ciphertext bytes. Every write goes out at once, unbuffered.
 */
public class EncryptedOutputStream extends OutputStream {

	private DataOutputStream outputStream;

	private Encryptor encryptor;

	private int bufferSize;

	public EncryptedOutputStream(OutputStream outputStream, Encryptor encryptor, int bufferSize) {
		this.outputStream = new DataOutputStream(outputStream);
		this.encryptor = encryptor;
		this.bufferSize = bufferSize;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte becomes a whole frame of its own.
		write(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * synchronized keeps each frame's length and payload together when threads share the stream.
	 */
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		// len 10 with bufferSize 4 gives frames of 4, 4 and 2 plaintext bytes; len 0 writes
		// nothing.
		for (int i = off; i < off + len; i += bufferSize) {
			byte[] data = encryptor.encrypt(Arrays.copyOfRange(b, i, Math.min(i + bufferSize, off + len)));
			// The prefix is the ciphertext length, which may differ from the chunk length.
			outputStream.writeInt(data.length);
			outputStream.write(data);
		}
	}

	@Override
	public void flush() throws IOException {
		outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		outputStream.close();
	}

}
