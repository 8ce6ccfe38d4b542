/*
 * Spring bean that sends each object as one serialized datagram to a fixed host and port.
 * afterPropertiesSet checks that both properties are set, then creates a socket connected to that
 * destination. sendMessage serializes the object and sends it under a lock. destroy closes the
 * socket.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessageSender;
import si.elmevo.common.utils.ObjectUtil;

public class UdpMessageSender implements NetworkMessageSender, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(UdpMessageSender.class);

	private String address;
	private Integer port;

	private DatagramSocket socket = null;

	private Object senderMonitor = new Object();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (address == null) throw new IllegalArgumentException("Property 'address' is required");
		if (port == null) throw new IllegalArgumentException("Property 'port' is required");

		if (log.isDebugEnabled()) log.debug("Connecting to UDP on address {}:{}", address, port);

		try {
			socket = new DatagramSocket();
			// connect resolves the address once and fixes the destination, so packets in
			// sendMessage carry no address.
			socket.connect(InetAddress.getByName(address), port);
		}
		catch (Exception e) {
			try {
				// Any error from this cleanup is ignored, so the creation failure reaches the
				// caller.
				socket.close();
			}
			catch (Exception e1) {
				// ignore
			}
			throw new NetworkException("Error connecting to broadcast", e);
		}
	}

	@Override
	public void destroy() throws Exception {
		if (log.isDebugEnabled()) log.debug("Disconnecting from UDP on address {}:{}", address, port);

		try {
			socket.close();
		}
		catch (Exception e) {
			// ignore
		}
		socket = null;
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		try {
			byte[] data = ObjectUtil.serializeObject(object);
			DatagramPacket packet = new DatagramPacket(data, data.length);

			if (log.isTraceEnabled()) log.trace("Sending message to {}:{}, message data: {}", address, port, data);

			// Serialization happens outside the lock; only the send itself is serialized across
			// threads.
			synchronized (senderMonitor) {
				socket.send(packet);
			}
		}
		catch (Exception e) {
			// A failed send leaves the socket open for later sends. After destroy the null socket
			// makes every send fail here.
			throw new NetworkException("Error sending message", e);
		}
	}
}
