/*
 * A received message holding the sender address, the sender port and the payload; getData and
 * getObject return the same payload, and senderPort, being an Integer, may be null.
 */
package si.elmevo.common.network;

import java.net.InetAddress;

public class NetworkMessage {

	private InetAddress sender;
	private Integer senderPort;
	private Object data;

	public NetworkMessage(InetAddress sender, Integer senderPort, Object data) {
		this.sender = sender;
		this.senderPort = senderPort;
		this.data = data;
	}

	public InetAddress getSender() {
		return sender;
	}

	public Object getData() {
		return data;
	}

	public Object getObject() {
		return data;
	}

	@Override
	public String toString() {
		return "NetworkMessage [sender=" + sender + ", senderPort=" + senderPort + ", data=" + data + "]";
	}
}
