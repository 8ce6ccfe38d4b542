/*
 * Callback for each received message; it may throw any Exception.
 */
package si.elmevo.common.network;

public interface NetworkMessageHandler {

	void handleMessage(NetworkMessage networkMessage) throws Exception;
}
