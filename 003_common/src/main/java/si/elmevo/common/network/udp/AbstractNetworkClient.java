/*
 * Adds sending to the inherited receiver, using the same socket, so replies come back to the port
 * it sends from. Every sendMessage overload ends in the (address, port, byte[]) variant, which
 * builds a packet with the overridable generateDatagramPacket and sends it while holding
 * senderMonitor. The default address and port are checked on each send, not at initialisation.
 * Subclasses read localPort in openSocket, and getLocalPort is overridden to return that
 * configured value rather than the socket's bound port.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.AddressNetworkMessageSender;
import si.elmevo.common.network.NetworkException;
import si.elmevo.common.utils.ObjectUtil;

public abstract class AbstractNetworkClient extends AbstractMessagesReceiver implements AddressNetworkMessageSender, InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractNetworkClient.class);

	/**
	 * Configured value only; when a subclass binds an ephemeral port, getLocalPort still returns
	 * this, for example null or 0.
	 */
	private Integer localPort;

	private String address;

	private Integer port;

	/**
	 * Protected so that subclasses can guard their own use of the socket with the same lock as
	 * sends.
	 */
	protected Object senderMonitor = new Object();

	@Override
	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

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

	/**
	 * Hook that subclasses can override to change how the packet is built, for example its target
	 * or payload.
	 */
	protected DatagramPacket generateDatagramPacket(String address, int port, byte[] data) throws Exception {
		return new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		if (getPort() == null) throw new IllegalArgumentException("Property 'port' is required");
		// Goes through the (address, port, Object) overload, which serializes the object and wraps
		// any non-network failure.
		sendMessage(getAddress(), getPort(), object);
	}

	@Override
	public void sendMessage(byte[] data) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		if (getPort() == null) throw new IllegalArgumentException("Property 'port' is required");
		sendMessage(getAddress(), getPort(), data);
	}

	@Override
	public void sendMessage(int port, Object object) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		try {
			byte[] data = ObjectUtil.serializeObject(object);
			sendMessage(getAddress(), port, data);
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException("Error sending message", e);
		}
	}

	@Override
	public void sendMessage(int port, byte[] data) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		sendMessage(getAddress(), port, data);
	}

	@Override
	public void sendMessage(String address, int port, Object object) throws NetworkException {
		try {
			byte[] data = ObjectUtil.serializeObject(object);
			sendMessage(address, port, data);
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException("Error sending message", e);
		}
	}

	@Override
	public void sendMessage(String address, int port, byte[] data) throws NetworkException {
		if (socket == null) throw new NetworkException("Socket is closed");
		try {
			DatagramPacket packet = generateDatagramPacket(address, port, data);
			// Logs packet.getData(), so the output shows the payload from an overridden generator
			// rather than the caller's array.
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Sending message to {}:{}, message data: {}", new Object[] { address, port, packet.getData() });
			synchronized (senderMonitor) {
				socket.send(packet);
			}
		} catch (Exception e) {
			throw new NetworkException("Error sending message", e);
		}
	}

}
