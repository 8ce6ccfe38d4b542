/*
 * Turns each received datagram payload into a NetworkMessage: the Decryptor turns the bytes back
 * into plain data, which is then deserialized into an object and paired with the sender address
 * and port; the rest of receiving is left to MessageReceiver.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;

import si.elmevo.common.encryption.Decryptor;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.utils.ObjectUtil;

public class AesMessageReceiver extends MessageReceiver {

	private Decryptor decryptor;

	public AesMessageReceiver(DatagramSocket socket, int bufferSize, Executor executor, NetworkMessageHandler nmh, Decryptor decryptor) {
		super(socket, bufferSize, executor, nmh);
		this.decryptor = decryptor;
	}

	/**
	 * Any decryption or deserialization failure is thrown to the caller, and no message is built.
	 */
	protected NetworkMessage generateNetworkMessage(InetAddress sender, Integer senderPort, byte[] data) throws Exception {
		byte[] decryptedData = decryptor.decrypt(data);
		return new NetworkMessage(sender, senderPort, ObjectUtil.deserializeObject(decryptedData));
	}
}
