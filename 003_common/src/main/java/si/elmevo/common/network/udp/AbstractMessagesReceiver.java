/*
 * Gives UDP receivers a Spring lifecycle. afterPropertiesSet opens the subclass socket and builds
 * a MessageReceiver through an overridable factory, passing it the buffer size, executor and
 * current handler. receiveMessage hands off to that receiver, and destroy stops the receiver
 * before closing the socket. A handler set after startup is forwarded to the live receiver.
 */
package si.elmevo.common.network.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.NetworkMessageReceiver;

public abstract class AbstractMessagesReceiver implements NetworkMessageReceiver, InitializingBean, DisposableBean {

	/**
	 * Default of 65536 bytes, passed to the receiver; the largest IPv4 UDP payload, 65507 bytes,
	 * fits within it.
	 */
	private int bufferSize = 65536;

	private MessageReceiver messageReceiver;

	private NetworkMessageHandler networkMessageHandler;

	/**
	 * Protected so that subclasses such as AbstractNetworkClient send on the same socket they
	 * receive on.
	 */
	protected DatagramSocket socket;

	private Executor executor = null;

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Reads the bound port from the socket, so it is only usable once afterPropertiesSet has set
	 * the socket.
	 */
	public Integer getLocalPort() {
		return getSocket().getLocalPort();
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	abstract DatagramSocket openSocket() throws IOException;

	/**
	 * Factory hook that subclasses can override to supply their own MessageReceiver variant.
	 */
	protected MessageReceiver generateMessageReceiver(DatagramSocket socket, int bufferSize, Executor executor, NetworkMessageHandler nmh) throws Exception {
		return new MessageReceiver(socket, bufferSize, executor, nmh);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			socket = openSocket();
			messageReceiver = generateMessageReceiver(socket, bufferSize, executor, networkMessageHandler);
		} catch (Exception e) {
			try {
				messageReceiver.stop();
			} catch (Throwable ce) {
			}
			try {
				socket.close();
			} catch (Throwable ce) {
			}
			throw new NetworkException("Error connecting to datagram socket", e);
		}
	}

	@Override
	public void destroy() throws Exception {
		try {
			// The receiver is stopped before the socket is closed below.
			messageReceiver.stop();
		} catch (Throwable e) {
		}
		messageReceiver = null;
		try {
			socket.close();
		} catch (Throwable e) {
		}
		socket = null;
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		return messageReceiver.getNextMessage();
	}

	@Override
	public void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler) {
		this.networkMessageHandler = networkMessageHandler;
		// Also forwarded when the receiver already exists, so a handler swapped after
		// initialisation takes effect at once.
		if (messageReceiver != null) messageReceiver.setNetworkMessageHandler(networkMessageHandler);
	}

}
