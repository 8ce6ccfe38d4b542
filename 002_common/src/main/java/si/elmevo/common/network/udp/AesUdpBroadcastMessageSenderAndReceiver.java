/*
 * Wraps UdpBroadcastMessageSenderAndReceiver with AES: outgoing data is encrypted before a
 * DatagramPacket is built, and incoming data is decrypted by an AesMessageReceiver. Both use the
 * single AesEncryptorDecryptor held in the field, so a key set through any of the setters applies
 * to both directions and should be set before sending or receiving.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;

import si.elmevo.common.encryption.AesEncryptorDecryptor;
import si.elmevo.common.network.NetworkMessageHandler;

public class AesUdpBroadcastMessageSenderAndReceiver extends UdpBroadcastMessageSenderAndReceiver {

	private AesEncryptorDecryptor aesEncryptorDecryptor = new AesEncryptorDecryptor();

	public void setKeyAsString(String keyAsString) {
		aesEncryptorDecryptor.setKeyAsString(keyAsString);
	}

	public void setKeyAsString(String keyAsString, int keySize) {
		aesEncryptorDecryptor.setKeyAsString(keyAsString, keySize);
	}

	public void setKey(byte[] key) {
		aesEncryptorDecryptor.setKey(key);
	}

	public void setChipperInstance(String chipperInstance) {
		aesEncryptorDecryptor.setChipperInstance(chipperInstance);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
	}

	/**
	 * InetAddress.getByName accepts a host name or a literal IP address; a failed resolution is
	 * thrown to the caller along with any encryption error.
	 */
	protected DatagramPacket generateDatagramPacket(String address, int port, byte[] data) throws Exception {
		byte[] encryptedData = aesEncryptorDecryptor.encrypt(data);
		return new DatagramPacket(encryptedData, encryptedData.length, InetAddress.getByName(address), port);
	}

	protected MessageReceiver generateMessageReceiver(DatagramSocket socket, int bufferSize, Executor executor, NetworkMessageHandler nmh) throws Exception {
		return new AesMessageReceiver(socket, bufferSize, executor, nmh, aesEncryptorDecryptor);
	}
}
