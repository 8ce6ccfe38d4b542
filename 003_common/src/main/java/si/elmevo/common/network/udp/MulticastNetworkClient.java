/*
 * Opens a MulticastSocket on the configured local port, or on an ephemeral port, and joins the
 * group at the configured address. The inherited receiver then gets group traffic, and default
 * sends go to that group.
 */
package si.elmevo.common.network.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastNetworkClient extends AbstractNetworkClient {

	@Override
	DatagramSocket openSocket() throws IOException {
		MulticastSocket multicastSocket;
		// A localPort of null, 0 or -5 binds a port the system chooses; 5000 binds port 5000.
		if (getLocalPort() == null || getLocalPort() < 1) multicastSocket = new MulticastSocket(0);
		else multicastSocket = new MulticastSocket(getLocalPort());
		// Java throws a SocketException if the address is not a multicast address; the base
		// afterPropertiesSet rethrows it as NetworkException.
		multicastSocket.joinGroup(InetAddress.getByName(getAddress()));
		return multicastSocket;
	}

}
