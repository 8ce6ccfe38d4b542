/*
 * Opens the datagram socket for the client, bound to the configured local port or an ephemeral
 * one, and connected to a peer when one is configured.
 */
package si.elmevo.common.network.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpNetworkClient extends AbstractNetworkClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(UdpNetworkClient.class);

  @Override
  DatagramSocket openSocket() throws IOException {
    DatagramSocket datagramSocket = null;
    // A null, zero or negative local port falls back to an ephemeral port chosen by the system.
    if (getLocalPort() != null && getLocalPort() >= 1) {
      LOGGER.debug("Listening on UDP on port {}", getLocalPort());
      datagramSocket = new DatagramSocket(getLocalPort());
    }
    else {
      LOGGER.debug("Listening on UDP on random port");
      datagramSocket = new DatagramSocket();
    }
    if (getAddress() != null && getPort() != null) {
      LOGGER.debug("Connecting to UDP on address [{}]:{}", getAddress(), getPort());
      // A connected socket only exchanges datagrams with this peer; sending elsewhere throws
      // IllegalArgumentException.
      datagramSocket.connect(InetAddress.getByName(getAddress()), getPort());
    }

    return datagramSocket;
  }

}
