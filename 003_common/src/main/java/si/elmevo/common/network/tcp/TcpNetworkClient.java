/*
 * Keeps one TCP connection to address:port alive from a daemon thread started by
 * afterPropertiesSet, and lets callers send and receive through whichever connection is current.
 * The thread opens a socket, wraps it in a TcpNetworkConnection, publishes it under
 * connectionMonitor and waits until the connection reports a disconnect or destroy clears it, then
 * connects again; a failed attempt is retried after RECONNECT_DELAY. Every read and write of the
 * current connection goes through connectionMonitor, whose notifyAll wakes waitForConnection,
 * receiveMessage and the connection thread. destroy stops the loop and closes the current
 * connection.
 */
package si.elmevo.common.network.tcp;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.NetworkMessenger;
import si.elmevo.common.utils.CloseUtil;

/**
 * Connects to a TcpNetworkServer in the background and connects again whenever the connection is
 * lost, until destroyed.
 */
public class TcpNetworkClient implements NetworkMessenger, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkClient.class);

	/**
	 * Milliseconds to wait after a failed attempt before the next one.
	 */
	private static final long RECONNECT_DELAY = 1000;

	private String address;
	private Integer port;
	/**
	 * Milliseconds passed to Socket.connect, where 0 would mean waiting with no limit.
	 */
	private int connectTimeout = 5000;
	/**
	 * Kept here so that each later connection gets it too, not only the current one.
	 */
	private NetworkMessageHandler networkMessageHandler = null;

	/**
	 * volatile because the connection thread reads it in its loop condition outside the monitor
	 * while destroy changes it.
	 */
	private volatile boolean active = false;
	private TcpNetworkConnection tcpNetworkConnection = null;
	private Object connectionMonitor = new Object();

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

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	protected Socket openSocket() throws Exception {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), connectTimeout);
			return socket;
		}
		catch (Exception e) {
			// The unconnected socket is closed before rethrowing, so a failed attempt leaves no
			// socket open.
			CloseUtil.close(socket);
			throw e;
		}
	}

	/**
	 * Subclasses may override this to build a different connection from the connected socket.
	 */
	protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
		return new TcpNetworkConnection(socket);
	}

	public boolean isConnectionEstablished() {
		synchronized (connectionMonitor) {
			return tcpNetworkConnection != null;
		}
	}

	/**
	 * Returns true once a connection exists, or false when timeout milliseconds pass, the client
	 * is destroyed or the thread is interrupted; with timeout 2000 and no server it returns false
	 * after about two seconds.
	 */
	public boolean waitForConnection(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (connectionMonitor) {
			while (!isConnectionEstablished() && active && System.currentTimeMillis() < end) {
				try {
					// Math.max keeps the wait at least 1 ms, because wait(0) would block until
					// notified with no time limit.
					connectionMonitor.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
		return isConnectionEstablished();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (address == null) throw new IllegalArgumentException("Property 'address' is required");
		if (port == null) throw new IllegalArgumentException("Property 'port' is required");

		// Set before the thread starts, so its loop condition holds at the first check.
		active = true;

		Thread connectionThread = new Thread("Client connection thread for " + address + ":" + port) {
			@Override
			public void run() {
				while (active) {
					Socket socket = null;
					try {
						socket = openSocket();
						final TcpNetworkConnection connection = openTcpNetworkConnection(socket);
						// The handler and disconnect listener are installed before open() is
						// called.
						connection.setNetworkMessageHandler(networkMessageHandler);
						connection.setDisconnectListener(new DisconnectListener() {
							@Override
							public void disconnected(TcpNetworkConnection tcpNetworkConnection) {
								// Each listener refers to its own connection, so a late disconnect
								// of an old connection cannot clear a newer one.
								connectionClosed(connection);
							}
						});
						connection.open();

						// Publish the connection, wake any waiters, then park this thread until
						// connectionClosed or destroy replaces it or active turns false.
						synchronized (connectionMonitor) {
							tcpNetworkConnection = connection;
							connectionMonitor.notifyAll();
							while (active && tcpNetworkConnection == connection) {
								connectionMonitor.wait();
							}
						}
						// After destroy the connection is closed and the loop ends; after a
						// disconnect the loop simply connects again.
						if (!active) connection.close();
					}
					catch (Exception e) {
						// Any failure, from connecting to opening the connection, is logged at
						// trace level only, the socket is closed, and the loop sleeps before the
						// next try; an interrupt only shortens that sleep.
						log.trace("Error connecting to {}:{}", address, port, e);
						CloseUtil.close(socket);
						try {
							Thread.sleep(RECONNECT_DELAY);
						}
						catch (InterruptedException ie) {
							// ignore
						}
					}
				}
			}
		};
		// A daemon thread, so it does not keep the JVM alive if destroy is never called.
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	private void connectionClosed(TcpNetworkConnection connection) {
		synchronized (connectionMonitor) {
			// The field is cleared only if it still holds this connection; notifyAll wakes the
			// connection thread so it reconnects.
			if (tcpNetworkConnection == connection) tcpNetworkConnection = null;
			connectionMonitor.notifyAll();
		}
	}

	@Override
	public void destroy() throws Exception {
		TcpNetworkConnection connection;
		synchronized (connectionMonitor) {
			// active and the field change together under the monitor, so woken threads see both;
			// the close runs outside the lock so a slow close blocks no one.
			active = false;
			connection = tcpNetworkConnection;
			tcpNetworkConnection = null;
			connectionMonitor.notifyAll();
		}
		if (connection != null) connection.close();
	}

	private TcpNetworkConnection getConnection() throws NetworkException {
		synchronized (connectionMonitor) {
			// Fails at once instead of waiting, so sendMessage never blocks while disconnected.
			if (tcpNetworkConnection == null) throw new NetworkException("Not connected to " + address + ":" + port);
			return tcpNetworkConnection;
		}
	}

	@Override
	public void sendMessage(Object object) throws NetworkException {
		getConnection().sendMessage(object);
	}

	@Override
	public NetworkMessage receiveMessage() throws NetworkException {
		// A dropped connection is replaced by the next one; only a destroyed client ends the wait.
		TcpNetworkConnection dropped = null;
		// If a read fails while active, that connection is remembered as dropped and skipped: when
		// connection A fails, the wait ignores A until the thread publishes B, then reads from B.
		while (true) {
			TcpNetworkConnection connection;
			synchronized (connectionMonitor) {
				while ((tcpNetworkConnection == null || tcpNetworkConnection == dropped) && active) {
					try {
						connectionMonitor.wait();
					}
					catch (InterruptedException e) {
						throw new NetworkException("Interrupted while waiting for " + address + ":" + port, e);
					}
				}
				// After destroy the field is null, so this throws NetworkException and ends the
				// wait.
				connection = getConnection();
			}
			try {
				// The read runs outside the monitor so it does not block the connection thread or
				// senders.
				return connection.receiveMessage();
			}
			catch (NetworkException e) {
				if (!active) throw e;
				dropped = connection;
			}
		}
	}

	@Override
	public void setNetworkMessageHandler(NetworkMessageHandler networkMessageHandler) {
		this.networkMessageHandler = networkMessageHandler;
		synchronized (connectionMonitor) {
			// The current connection, if there is one, gets the new handler at once; later
			// connections get it from the field.
			if (tcpNetworkConnection != null) tcpNetworkConnection.setNetworkMessageHandler(networkMessageHandler);
		}
	}
}
