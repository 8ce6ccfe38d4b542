/*
 * Spring bean that accepts TCP connections on a port. It binds to one address when one is given,
 * otherwise to all local addresses. afterPropertiesSet opens the server socket and starts a daemon
 * thread. The thread wraps each accepted socket through an overridable factory, opens it and hands
 * it to the connection handler. destroy stops the loop and closes the server socket.
 */
package si.elmevo.common.network.tcp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class TcpNetworkServer implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkServer.class);

	private String address;
	private Integer port;
	private ConnectionEstablishedHandler connectionEstablishedHandler = null;

	private boolean active = false;
	private ServerSocket serverSocket = null;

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

	public ConnectionEstablishedHandler getConnectionEstablishedHandler() {
		return connectionEstablishedHandler;
	}

	public void setConnectionEstablishedHandler(ConnectionEstablishedHandler connectionEstablishedHandler) {
		this.connectionEstablishedHandler = connectionEstablishedHandler;
	}

	protected ServerSocket openSocket() throws Exception {
		// The bind-address constructor also needs a backlog; 50 matches the backlog the
		// one-argument constructor uses.
		if (address != null) return new ServerSocket(port, 50, InetAddress.getByName(address));
		return new ServerSocket(port);
	}

	protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
		return new TcpNetworkConnection(socket);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (port == null) throw new IllegalArgumentException("Property 'port' is required");

		log.debug("Starting TCP network server on port {}", port);

		active = true;
		serverSocket = openSocket();

		Thread connectionThread = new Thread("Server connection thread for port " + port) {
			@Override
			public void run() {
				while (active) {
					try {
						Socket socket = serverSocket.accept();

						TcpNetworkConnection tcpNetworkConnection = openTcpNetworkConnection(socket);
						// The connection is opened before the handler sees it, so its streams
						// exist and its reader is already queuing messages until a handler is set.
						tcpNetworkConnection.open();

						if (connectionEstablishedHandler != null) connectionEstablishedHandler.connectionAccepted(tcpNetworkConnection);
					}
					catch (Exception e) {
						// A failure in accept, in opening the connection or in the handler is
						// logged, and the loop goes on. After destroy closes the socket, accept
						// throws and the cleared flag ends the loop.
						log.trace("Error accepting connection", e);
					}
				}
			}
		};
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	@Override
	public void destroy() throws Exception {
		// Cleared before the socket is closed so that the accept thread exits instead of looping
		// on the error that closing causes.
		active = false;

		try {
			serverSocket.close();
		}
		catch (Exception e) {
			// ignore
		}
		serverSocket = null;
	}
}
