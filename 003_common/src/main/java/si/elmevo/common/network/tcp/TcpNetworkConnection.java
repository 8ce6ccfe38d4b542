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
import si.elmevo.common.network.NetworkMessenger;

public class TcpNetworkConnection implements NetworkMessenger {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkConnection.class);

	private boolean active = true;
	private Socket socket;
	private ObjectOutputStream outputStream;
	private ObjectInputStream inputStream;

	private Object sendMessageMonitor = new Object();
	private Object messagesMonitor = new Object();
	private LinkedList<NetworkMessage> messages = new LinkedList<NetworkMessage>();

	private DisconnectListener disconnectListener = null;

	protected TcpNetworkConnection(Socket socket) throws Exception {
		this.socket = socket;
	}

	public void setDisconnectListener(DisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
	}

	protected OutputStream openOutputStream(OutputStream outputStream) throws Exception {
		return outputStream;
	}

	protected InputStream openInputStream(InputStream inputStream) throws Exception {
		return inputStream;
	}

	void open() throws Exception {
		outputStream = new ObjectOutputStream(openOutputStream(socket.getOutputStream()));
		inputStream = new ObjectInputStream(openInputStream(socket.getInputStream()));

		Thread readerThread = new Thread() {
			@Override
			public void run() {
				while (active) {
					try {
						Object obj = inputStream.readObject();
						log.trace("Readed object: {}", obj);

						NetworkMessage networkMessage = new NetworkMessage(socket.getInetAddress(), socket.getPort(), obj);
						synchronized (messagesMonitor) {
							messages.add(networkMessage);
							messagesMonitor.notifyAll();
						}
					}
					catch (Exception e) {
						log.trace("Error reading message", e);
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
			close();
			throw new NetworkException("Error sending message", e);
		}
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		synchronized (messagesMonitor) {
			while (messages.isEmpty() && active) {
				try {
					messagesMonitor.wait();
				}
				catch (Exception e) { // ignore
				}
			}

			if (messages.isEmpty()) throw new NetworkException("Connection closed");

			return messages.removeFirst();
		}
	}
}
