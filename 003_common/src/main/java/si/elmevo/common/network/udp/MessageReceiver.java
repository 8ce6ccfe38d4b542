/*
 * Reads datagrams from a given socket on a daemon thread that starts in the constructor. Each
 * datagram is copied to its exact length and turned into a NetworkMessage by
 * generateNetworkMessage. The message then goes to the current handler, on the executor when one
 * is given, or into a queue drained by getNextMessage. stop clears the flag, empties the queue and
 * wakes blocked readers; the socket itself stays with the caller.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.utils.ObjectUtil;

public class MessageReceiver {

	private static final Logger log = LoggerFactory.getLogger(MessageReceiver.class);

	private Object messageMonitor = new Object();
	private LinkedList<NetworkMessage> messages = new LinkedList<NetworkMessage>();

	/**
	 * Cleared only by stop; the receive loop and getNextMessage both test it.
	 */
	private boolean open = true;

	private volatile NetworkMessageHandler networkMessageHandler;

	public MessageReceiver(DatagramSocket socket, int bufferSize) {
		this(socket, bufferSize, null, null);
	}

	/**
	 * With a handler, each message goes to it (on the executor when one is given) instead of the
	 * queue of getNextMessage.
	 */
	public MessageReceiver(DatagramSocket socket, int bufferSize, Executor executor, NetworkMessageHandler nmh) {
		this.networkMessageHandler = nmh;
		Thread thread = new Thread("Message receive thread for socket " + socket.getLocalAddress().getHostAddress() + ":"
				+ socket.getLocalPort()) {
			@Override
			public void run() {
				if (log.isDebugEnabled()) log.debug("Message receive thread started");

				// One buffer serves every datagram; receive cuts a datagram longer than bufferSize
				// down to bufferSize bytes.
				byte[] buffer = new byte[bufferSize];
				while (open) {
					try {
						// A fresh packet is needed each time because receive shrinks the packet's
						// length to the datagram just read, which would cap the next read.
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);

						InetAddress sender = packet.getAddress();
						Integer senderPort = packet.getPort();
						// Copied to the received length so the message never shares the buffer
						// that the next receive overwrites. For example, 100 bytes received into a
						// 65536-byte buffer gives a 100-byte array.
						byte[] data = new byte[packet.getLength()];
						System.arraycopy(buffer, 0, data, 0, packet.getLength());

						NetworkMessage networkMessage = generateNetworkMessage(sender, senderPort, data);
						if (log.isTraceEnabled()) log.trace("Received message: {}", networkMessage);

						// Read once so that a handler swap cannot make the null check and the
						// dispatch see different handlers.
						NetworkMessageHandler handler = networkMessageHandler;
						if (handler != null) {
							// With an executor the handler runs off this thread, so a slow handler
							// does not delay reading; without one it runs inline.
							if (executor != null) {
								executor.execute(new Runnable() {
									@Override
									public void run() {
										handleMessage(handler, networkMessage);
									}
								});
							}
							else {
								handleMessage(handler, networkMessage);
							}
						}
						else {
							synchronized (messageMonitor) {
								messages.add(networkMessage);
								messageMonitor.notifyAll();
							}
						}
					}
					catch (Exception e) {
						// Failures are logged and the loop goes on, so an undecodable datagram is
						// simply dropped. stop only takes effect once receive returns or throws,
						// for example when the owner closes the socket.
						if (log.isTraceEnabled()) log.trace("Error while receiving message", e);
					}
				}

				if (log.isDebugEnabled()) log.debug("Message receive thread stopped");
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Overridable; by default the payload is deserialized, and a failure here drops that datagram
	 * through the loop's catch.
	 */
	protected NetworkMessage generateNetworkMessage(InetAddress sender, Integer senderPort, byte[] data) throws Exception {
		return new NetworkMessage(sender, senderPort, ObjectUtil.deserializeObject(data));
	}

	private void handleMessage(NetworkMessageHandler handler, NetworkMessage networkMessage) {
		try {
			handler.handleMessage(networkMessage);
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Error handling message", e);
		}
	}

	public void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler) {
		this.networkMessageHandler = networkMessageHandler;
	}

	public void stop() {
		open = false;

		// Queued messages are discarded and waiters are woken, so getNextMessage throws instead of
		// blocking.
		synchronized (messageMonitor) {
			messages.clear();
			messageMonitor.notifyAll();
		}
	}

	public NetworkMessage getNextMessage() throws NetworkException {
		synchronized (messageMonitor) {
			// Loops to survive spurious wake-ups; interrupts are ignored.
			while (messages.isEmpty() && open) {
				try {
					messageMonitor.wait();
				}
				catch (Exception e) { // ignore
				}
			}

			if (messages.isEmpty()) throw new NetworkException("Connection closed");

			return messages.removeFirst();
		}
	}
}
