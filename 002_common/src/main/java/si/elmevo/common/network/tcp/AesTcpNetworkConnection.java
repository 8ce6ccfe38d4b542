/*
 * Wraps a connection's raw streams so that outgoing bytes pass through EncryptedOutputStream and
 * incoming bytes through EncryptedInputStream. Both streams use the same EncryptorDecryptor. The
 * overridden open methods receive the underlying stream and return the wrapped one.
 */
package si.elmevo.common.network.tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import si.elmevo.common.encryption.EncryptorDecryptor;
import si.elmevo.common.streams.EncryptedInputStream;
import si.elmevo.common.streams.EncryptedOutputStream;

public class AesTcpNetworkConnection extends TcpNetworkConnection {
	private EncryptorDecryptor encryptorDecryptor;
	/**
	 * Default of 2 MiB, replaced by the client or server that creates the connection.
	 */
	private int bufferSize = 1024 * 1024 * 2;

	public AesTcpNetworkConnection(Socket socket, EncryptorDecryptor encryptorDecryptor) throws Exception {
		super(socket);
		this.encryptorDecryptor = encryptorDecryptor;
	}

	@Override
	protected OutputStream openOutputStream(OutputStream outputStream) throws Exception {
		// The buffer size is read when the stream is opened, not fixed when the connection is
		// constructed.
		return new EncryptedOutputStream(outputStream, encryptorDecryptor, getBufferSize());
	}

	@Override
	protected InputStream openInputStream(InputStream inputStream) throws Exception {
		EncryptedInputStream encryptedInputStream = new EncryptedInputStream(inputStream, encryptorDecryptor);
		// Passes the connection's maximum message size on to the decrypting stream.
		encryptedInputStream.setMaxMessageSize(getMaxMessageSize());
		return encryptedInputStream;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
