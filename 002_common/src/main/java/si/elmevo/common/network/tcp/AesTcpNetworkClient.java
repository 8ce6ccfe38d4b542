/*
 * TCP client whose connections encrypt and decrypt traffic with AES. The key and transformation
 * setters forward to one AesEncryptorDecryptor, and every opened connection receives that same
 * object along with the client's buffer size.
 */
package si.elmevo.common.network.tcp;

import java.net.Socket;

import si.elmevo.common.encryption.AesEncryptorDecryptor;

public class AesTcpNetworkClient extends TcpNetworkClient{
	private AesEncryptorDecryptor aesEncryptorDecryptor = new AesEncryptorDecryptor();
	/**
	 * Defaults to 2 MiB and is copied into each new connection.
	 */
	private int bufferSize = 1024 * 1024 * 2;
	
	public void setKeyAsString(String keyAsString){
		aesEncryptorDecryptor.setKeyAsString(keyAsString);
	}
	
	public void setKeyAsString(String keyAsString, int keySize){
		aesEncryptorDecryptor.setKeyAsString(keyAsString, keySize);
	}
	
	public void setKey(byte[] key){
		aesEncryptorDecryptor.setKey(key);
	}
	
	public void setChipperInstance(String chipperInstance) {
		aesEncryptorDecryptor.setChipperInstance(chipperInstance);
	}
	
	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
	}

	@Override
	protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
		// The encryptor starts with a null key, so a key setter has to be called before any
		// connection opens.
		AesTcpNetworkConnection aesTcpNetworkConnection = new AesTcpNetworkConnection(socket, aesEncryptorDecryptor);
		aesTcpNetworkConnection.setBufferSize(getBufferSize());
		return aesTcpNetworkConnection;
	}
	
}
