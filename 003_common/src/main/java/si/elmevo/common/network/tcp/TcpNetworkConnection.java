/*
 * Sends and receives Java-serialized objects in both directions over one TCP socket. open builds
 * object streams over the socket streams, which subclasses may wrap first, and starts a daemon
 * reader thread. The reader wraps each object with the peer's address and port, then passes it to
 * the current handler or queues it for receiveMessage. Any read or send failure calls close, which
 * stops the reader, closes the streams and socket, empties the queue, wakes blocked receivers and
 * tells the disconnect listener. open must run first, because the object streams are null until it
 * does.
 */
package si.elmevo.common.network.tcp;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.NetworkMessenger;

public class TcpNetworkConnection implements NetworkMessenger {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkConnection.class);

	/**
	 * Cleared by close; the reader loop checks it before each read, and receiveMessage stops
	 * waiting once it is false.
	 */
	private boolean active = true;
	private Socket socket;
	private InputStream socketInputStream;
	private OutputStream socketOutputStream;
	private int maxMessageSize = 256 * 1024 * 1024;
	private ObjectOutputStream outputStream;
	private ObjectInputStream inputStream;

	/**
	 * Held only around writeObject and flush, so two threads sending at once cannot interleave the
	 * bytes of their objects.
	 */
	private Object sendMessageMonitor = new Object();
	private Object messagesMonitor = new Object();
	/**
	 * Holds messages read while no handler is set, in arrival order; guarded by messagesMonitor,
	 * which also carries the wake-ups for receiveMessage.
	 */
	private LinkedList<NetworkMessage> messages = new LinkedList<NetworkMessage>();

	private DisconnectListener disconnectListener = null;
	private NetworkMessageHandler networkMessageHandler = null;

	protected TcpNetworkConnection(Socket socket) throws Exception {
		this(socket, socket.getInputStream(), socket.getOutputStream());
	}

	protected TcpNetworkConnection(Socket socket, InputStream socketInputStream, OutputStream socketOutputStream) {
		this.socket = socket;
		this.socketInputStream = socketInputStream;
		this.socketOutputStream = socketOutputStream;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setDisconnectListener(DisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
	}

	/**
	 * Hooks for subclasses to wrap the raw socket streams before the object streams are built over
	 * them; by default the streams are passed through unchanged.
	 */
	protected OutputStream openOutputStream(OutputStream outputStream) throws Exception {
		return outputStream;
	}

	protected InputStream openInputStream(InputStream inputStream) throws Exception {
		return inputStream;
	}

	void open() throws Exception {
		// The output side is built first because the ObjectInputStream constructor blocks until it
		// reads the peer's stream header, and this side's header must already be on its way to the
		// peer.
		outputStream = new ObjectOutputStream(openOutputStream(socketOutputStream));
		inputStream = new ObjectInputStream(openInputStream(socketInputStream));

		Thread readerThread = new Thread() {
			@Override
			public void run() {
				while (active) {
					try {
						Object obj = inputStream.readObject();
						log.trace("Readed object: {}", obj);

						NetworkMessage networkMessage = new NetworkMessage(socket.getInetAddress(), socket.getPort(), obj);
						// Read once so that a concurrent setNetworkMessageHandler cannot make the
						// null check and the call see different handlers.
						NetworkMessageHandler handler = networkMessageHandler;
						if (handler != null) {
							try {
								handler.handleMessage(networkMessage);
							}
							catch (Exception e) {
								// Handler errors are logged and swallowed, so one bad message does
								// not end the connection.
								log.trace("Error handling message", e);
							}
						}
						else {
							synchronized (messagesMonitor) {
								messages.add(networkMessage);
								messagesMonitor.notifyAll();
							}
						}
					}
					catch (Exception e) {
						log.trace("Error reading message", e);
						// A read failure closes the connection; this includes end of stream when
						// the peer disconnects and an object that cannot be deserialized. close
						// clears active, so the loop ends.
						close();
					}
				}
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
	}

	public void close() {
		active = false;

		try {
			outputStream.close();
		}
		catch (Exception e) {
			// ignore
		}

		try {
			inputStream.close();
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

		synchronized (messagesMonitor) {
			messages.clear();
			messagesMonitor.notifyAll();
		}

		if (disconnectListener != null) disconnectListener.disconnected(this);
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		try {
			log.trace("Sending object {}", object);
			synchronized (sendMessageMonitor) {
				outputStream.writeObject(object);
				outputStream.flush();
			}
		}
		catch (Exception e) {
			// A failed write also closes the connection before the error reaches the caller.
			close();
			throw new NetworkException("Error sending message", e);
		}
	}

	@Override
	public void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler) {
		this.networkMessageHandler = networkMessageHandler;
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		synchronized (messagesMonitor) {
			// Loops to survive spurious wake-ups; interrupts are ignored, so only a queued message
			// or close ends the wait.
			while (messages.isEmpty() && active) {
				try {
					messagesMonitor.wait();
				}
				catch (Exception e) { // ignore
				}
			}

			// close empties the queue, so after close this throws rather than returning messages
			// still pending. With a handler set nothing is queued, so this waits until close.
			if (messages.isEmpty()) throw new NetworkException("Connection closed");

			return messages.removeFirst();
		}
	}
}
