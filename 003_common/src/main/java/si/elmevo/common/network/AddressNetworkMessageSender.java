/*
 * Adds overloads that send raw bytes, to a given port or to an explicit address and port, each
 * failing with NetworkException.
 */
package si.elmevo.common.network;

public interface AddressNetworkMessageSender extends NetworkMessageSender {

	void sendMessage(byte[] data) throws NetworkException;

	void sendMessage(int port, Object object) throws NetworkException;

	void sendMessage(int port, byte[] data) throws NetworkException;

	void sendMessage(String address, int port, Object object) throws NetworkException;

	void sendMessage(String address, int port, byte[] data) throws NetworkException;
}
