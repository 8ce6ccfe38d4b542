/*
 * Spring bean that receives datagrams on a local UDP port. It binds to the configured port, or to
 * an ephemeral port when none is set. afterPropertiesSet creates the socket and hands it to a
 * MessageReceiver, which does all reading. A handler may be set before or after startup, and
 * receiveMessage drains the receiver's queue.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.NetworkMessageReceiver;

public class UdpMessageReceiver implements NetworkMessageReceiver, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(UdpMessageReceiver.class);

	private Integer port;
	private int bufferSize = 65536;

	private DatagramSocket socket = null;
	private MessageReceiver messageReceiver;
	private NetworkMessageHandler networkMessageHandler;

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Reports the port actually bound, which is the ephemeral one chosen when port was null; valid
	 * only after afterPropertiesSet.
	 */
	public Integer getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			if (port == null) {
				if (log.isDebugEnabled()) log.debug("Connecting to UDP on random port");

				socket = new DatagramSocket();
			}
			else {
				if (log.isDebugEnabled()) log.debug("Connecting to UDP on port {}", port);

				socket = new DatagramSocket(port);
			}

			// No executor is given, so the handler runs on the receive thread itself.
			messageReceiver = new MessageReceiver(socket, bufferSize, null, networkMessageHandler);
		}
		catch (Exception e) {
			// Cleanup failures are ignored, so the original error is the one thrown.
			try {
				messageReceiver.stop();
			}
			catch (Exception e1) {
				// ignore
			}

			try {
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
		if (log.isDebugEnabled()) log.debug("Disconnecting from UDP on port {}", port);

		try {
			// Stopped before the socket is closed, so the receive thread sees the cleared flag
			// when its blocked receive throws.
			messageReceiver.stop();
		}
		catch (Exception e) {
			// ignore
		}

		try {
			socket.close();
		}
		catch (Exception e) {
			// ignore
		}
		socket = null;
	}

	@Override
	public void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler) {
		this.networkMessageHandler = networkMessageHandler;
		// Before afterPropertiesSet the field alone carries the handler into the receiver's
		// constructor.
		if (messageReceiver != null) messageReceiver.setNetworkMessageHandler(networkMessageHandler);
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		// Valid only after afterPropertiesSet; it blocks until a datagram is queued and throws
		// once stopped.
		return messageReceiver.getNextMessage();
	}
}
