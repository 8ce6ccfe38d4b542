package si.elmevo.common.network;

/**
 * With a handler set, received messages go to the handler instead of the receiveMessage queue.
 */
public interface NetworkMessageReceiver {

	/**
	 * In TcpNetworkClient this waits for a connection and then for its next message.
	 */
	NetworkMessage receiveMessage() throws NetworkException;

	void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler);
}
