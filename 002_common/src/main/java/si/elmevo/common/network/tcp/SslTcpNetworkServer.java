/*
 * TCP server that listens on an SSLServerSocket built from a supplied SSLContext and wraps each
 * accepted SSLSocket in a plain TcpNetworkConnection. Client authentication can be required or
 * only requested. Required takes precedence when both are set, and the choice is applied to the
 * listening socket and again to each accepted socket.
 */
package si.elmevo.common.network.tcp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SslTcpNetworkServer extends TcpNetworkServer {
	private SSLContext sslContext;
	private boolean needClientAuth = false;
	private boolean wantClientAuth = false;

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (sslContext == null) {
			throw new IllegalArgumentException("Property 'sslContext' is required");
		}
		super.afterPropertiesSet();
	}

	@Override
	protected ServerSocket openSocket() throws Exception {
		SSLServerSocketFactory sslServersocketFactory = sslContext.getServerSocketFactory();
		SSLServerSocket sslServerSocket;

		// A null or non-positive port binds to port 0, so the system picks a free port, and any
		// configured address is ignored.
		if (getPort() == null || getPort() < 1) {
			sslServerSocket = (SSLServerSocket) sslServersocketFactory.createServerSocket(0);
		} else {
			if (getAddress() != null) {
				InetAddress inetAddress = InetAddress.getByName(getAddress());
				// 50 is the backlog of pending connections; the address limits listening to that
				// interface.
				sslServerSocket = (SSLServerSocket) sslServersocketFactory
						.createServerSocket(getPort(), 50, inetAddress);
			} else {
				sslServerSocket = (SSLServerSocket) sslServersocketFactory.createServerSocket(getPort());
			}
		}

		if (needClientAuth) {
			sslServerSocket.setNeedClientAuth(true);
		}

		// setNeedClientAuth and setWantClientAuth override each other, so "want" is applied only
		// while "need" is off.
		if (wantClientAuth && !needClientAuth) {
			sslServerSocket.setWantClientAuth(true);
		}

		return sslServerSocket;
	}

	@Override
	protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
		// The cast holds because sockets accepted from the SSL server socket opened above are
		// SSLSockets.
		SSLSocket sslSocket = (SSLSocket) socket;
		if (needClientAuth) {
			sslSocket.setNeedClientAuth(true);
		}

		if (wantClientAuth && !needClientAuth) {
			sslSocket.setWantClientAuth(true);
		}

		return new TcpNetworkConnection(sslSocket);

	}

}
