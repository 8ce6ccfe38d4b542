/*
 * Spring bean that sends each object as a serialized datagram to one or more broadcast addresses
 * on a single port. It keeps one connected socket per address. When no address is configured,
 * afterPropertiesSet gathers the broadcast addresses of the local network interfaces. sendMessage
 * goes through the sockets in order and sends to each.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessageSender;
import si.elmevo.common.utils.ObjectUtil;

public class UdpBroadcastMessageSender implements NetworkMessageSender, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(UdpBroadcastMessageSender.class);

	private String addresses[];
	private Integer port;

	private DatagramSocket sockets[] = null;

	private Object senderMonitor = new Object();

	public void setAddress(String address) {
		// setAddress and setAddresses replace each other, so the last call wins.
		this.addresses = new String[] { address };
	}

	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}

	public String[] getAddresses() {
		return addresses;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (port == null) throw new IllegalArgumentException("Property 'port' is required");

		// Every interface address that reports a broadcast address adds one entry. IPv6 addresses
		// report none, so only IPv4 ones count. If none are found the array is empty and
		// sendMessage sends nothing.
		if (addresses == null) {
			List<String> addressList = new LinkedList<String>();
			for (Enumeration<NetworkInterface> i = NetworkInterface.getNetworkInterfaces(); i.hasMoreElements();) {
				NetworkInterface networkInterface = i.nextElement();

				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					InetAddress broadcastAddress = interfaceAddress.getBroadcast();
					if (broadcastAddress != null) addressList.add(broadcastAddress.getHostAddress());
				}
			}
			addresses = addressList.toArray(new String[0]);
		}

		if (log.isDebugEnabled()) log.debug("Connecting to UDP on multiple addresses on port {}", port);

		try {
			sockets = new DatagramSocket[addresses.length];

			for (int i = 0; i < addresses.length; i++) {
				sockets[i] = new DatagramSocket();
				// connect resolves the name once and fixes the destination, which lets sendMessage
				// build packets without an address.
				sockets[i].connect(InetAddress.getByName(addresses[i]), port);
			}
		}
		catch (Exception e) {
			try {
				// Slots after the one that failed are still null; the per-socket catch lets the
				// loop carry on past them.
				for (DatagramSocket socket : sockets) {
					try {
						socket.close();
					}
					catch (Exception e1) {
						// ignore
					}
				}
			}
			catch (Exception e1) {
				// ignore
			}

			throw new NetworkException("Error connecting to UDP on multiple addresses", e);
		}
	}

	@Override
	public void destroy() throws Exception {
		if (log.isDebugEnabled()) log.debug("Disconnecting from multiple addresses on port {}", port);

		try {
			for (DatagramSocket socket : sockets) {
				try {
					socket.close();
				}
				catch (Exception e) {
					// ignore
				}
			}

		}
		catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		// The object is serialized afresh for each socket. The first socket that fails stops the
		// loop with an exception, so addresses before it got the message and those after it did
		// not.
		for (DatagramSocket socket : sockets) {
			try {
				byte[] data = ObjectUtil.serializeObject(object);
				DatagramPacket packet = new DatagramPacket(data, data.length);

				if (log.isTraceEnabled()) log.trace("Sending message to {}:{}, message data: {}", socket.getLocalAddress()
						.getHostAddress(), port, data);

				// The lock covers a single send, so concurrent callers may alternate between
				// sockets but never overlap within one send.
				synchronized (senderMonitor) {
					socket.send(packet);
				}
			}
			catch (Exception e) {
				throw new NetworkException("Error sending message", e);
			}
		}
	}
}
