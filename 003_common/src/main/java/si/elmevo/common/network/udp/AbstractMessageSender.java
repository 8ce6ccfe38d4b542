/*
 * Sends UDP datagrams from one socket that a subclass opens during Spring bean initialisation.
 * afterPropertiesSet requires a configured address and port before it calls openSocket, and
 * destroy closes the socket and clears it. Every sendMessage overload ends in the (address, port,
 * byte[]) variant: the shorter ones fill in the configured address or port, and the Object ones
 * first convert the object to bytes with ObjectUtil.serializeObject. Sending only works between
 * initialisation and destroy; outside that window the socket is null and sends fail with
 * NetworkException.
 */
package si.elmevo.common.network.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.AddressNetworkMessageSender;
import si.elmevo.common.network.NetworkException;
import si.elmevo.common.utils.ObjectUtil;

public abstract class AbstractMessageSender implements AddressNetworkMessageSender, InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMessageSender.class);

	private String address;

	private Integer port;

	/**
	 * Stays null until afterPropertiesSet succeeds and again after destroy; the final sendMessage
	 * overload checks this before each send.
	 */
	private DatagramSocket socket = null;

	/**
	 * Shared lock that keeps callers on different threads from calling send on the one socket at
	 * the same time.
	 */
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

	/**
	 * Subclass hook, called once from afterPropertiesSet after address and port have been checked,
	 * so an implementation can read both.
	 */
	abstract DatagramSocket openSocket() throws IOException;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Checking here makes a misconfigured bean fail at context startup rather than on its
		// first send.
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		if (getPort() == null) throw new IllegalArgumentException("Property 'port' is required");
		LOGGER.debug("Connecting to datagram connection on [{}]:{}", getAddress(), getPort());
		try {
			socket = openSocket();
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ce) {
			}
			// Any failure from openSocket, checked or unchecked, reaches the caller as a
			// NetworkException that keeps the original cause.
			throw new NetworkException("Error connecting to datagram connection", e);
		}
	}

	@Override
	public void destroy() throws Exception {
		LOGGER.debug("Disconnecting from datagram connection on [{}]:{}", getAddress(), getPort());
		try {
			socket.close();
		} catch (Exception e) {
		}
		// Clearing the field makes later sends fail with "Socket is closed" instead of an
		// IOException from a closed socket.
		socket = null;
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		if (getPort() == null) throw new IllegalArgumentException("Property 'port' is required");
		try {
			byte[] data = ObjectUtil.serializeObject(object);
			sendMessage(data);
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException("Error sending message", e);
		}
	}

	@Override
	public void sendMessage(byte[] data) throws NetworkException {
		if (getAddress() == null) throw new IllegalArgumentException("Property 'address' is required");
		if (getPort() == null) throw new IllegalArgumentException("Property 'port' is required");
		// The configured Integer port is unboxed here; the checks above keep it from being null.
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
			// InetAddress.getByName accepts a host name or a literal IP; a lookup failure, or a
			// null data array failing on data.length, is caught below and rethrown as
			// NetworkException.
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
			// The guard avoids building the argument array when trace logging is off.
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Sending message to [{}]:{}, message data: {}", new Object[] { address, port, data });
			synchronized (senderMonitor) {
				socket.send(packet);
			}
		} catch (Exception e) {
			throw new NetworkException("Error sending message", e);
		}
	}

}
