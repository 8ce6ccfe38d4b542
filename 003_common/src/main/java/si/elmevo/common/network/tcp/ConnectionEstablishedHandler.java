/*
 * Callback that is given each TcpNetworkConnection when a connection is accepted.
 */
package si.elmevo.common.network.tcp;

public interface ConnectionEstablishedHandler {

	void connectionAccepted(TcpNetworkConnection tcpNetworkConnection);
}
