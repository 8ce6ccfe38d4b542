package si.elmevo.common.network.tcp;

/**
 * Told when the given connection closes; TcpNetworkClient then drops it and connects again.
 */
public interface DisconnectListener {

	void disconnected(TcpNetworkConnection tcpNetworkConnection);
}
