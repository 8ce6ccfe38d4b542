/*
 * Spring bean that receives datagrams sent to a multicast group. afterPropertiesSet binds a
 * multicast socket to the port, joins the group and hands the socket to a MessageReceiver, which
 * does all reading. A handler may be set before or after startup. receiveMessage drains the
 * receiver's queue. destroy stops the receiver, leaves the group and closes the socket.
 */
package si.elmevo.common.network.udp;

import java.net.InetAddress;
import java.net.MulticastSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.NetworkMessageReceiver;

public class MulticastMessagesReceiver implements NetworkMessageReceiver, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(MulticastMessagesReceiver.class);

	private String address;
	private Integer port;
	/**
	 * The default is large enough for any UDP datagram, whose payload is always under 65536 bytes.
	 */
	private int bufferSize = 65536;

	private MulticastSocket socket = null;
	private MessageReceiver messageReceiver;
	private NetworkMessageHandler networkMessageHandler;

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

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (address == null) throw new IllegalArgumentException("Property 'address' is required");
		if (port == null) throw new IllegalArgumentException("Property 'port' is required");

		if (log.isDebugEnabled()) log.debug("Connecting to multicast on {}:{}", address, port);

		try {
			socket = new MulticastSocket(port);
			socket.joinGroup(InetAddress.getByName(address));

			// No executor is given, so the handler runs on the receive thread and a slow handler
			// delays the next datagram.
			messageReceiver = new MessageReceiver(socket, bufferSize, null, networkMessageHandler);
		}
		catch (Exception e) {
			// Failures in either cleanup step are ignored, so the original error is the one
			// thrown.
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
		if (log.isDebugEnabled()) log.debug("Disconnecting from multicast on {}:{}", address, port);

		try {
			// Stopped first so that the receive thread sees the cleared flag once closing the
			// socket below makes its blocked receive throw.
			messageReceiver.stop();
		}
		catch (Exception e) {
			// ignore
		}

		try {
			socket.leaveGroup(InetAddress.getByName(address));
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
		// Before afterPropertiesSet there is no receiver yet; the field then carries the handler
		// into the receiver's constructor.
		if (messageReceiver != null) messageReceiver.setNetworkMessageHandler(networkMessageHandler);
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		// Valid only after afterPropertiesSet. This blocks until a datagram is queued and throws
		// once stopped; with a handler set nothing is queued, so it waits until destroy.
		return messageReceiver.getNextMessage();
	}
}
