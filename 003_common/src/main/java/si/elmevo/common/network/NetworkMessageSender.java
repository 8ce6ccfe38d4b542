/*
 * Sends one object over the network, failing with NetworkException.
 */
package si.elmevo.common.network;

public interface NetworkMessageSender {

	void sendMessage(Object object) throws NetworkException;
}
