/*
 * TCP client that opens TLS connections from a supplied SSLContext. It connects a plain socket
 * within the configured timeout, layers an SSLSocket over it, completes the handshake and, if
 * enabled, checks the host name before returning the socket. afterPropertiesSet must run first: it
 * rejects a missing context and installs CertificateHostnameVerifier when no verifier was set. A
 * flag set after a successful handshake feeds into isConnectionEstablished.
 */
package si.elmevo.common.network.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import si.elmevo.common.security.CertificateHostnameVerifier;
import si.elmevo.common.utils.CloseUtil;

public class SslTcpNetworkClient extends TcpNetworkClient {
	private SSLContext sslContext;
	private HostnameVerifier hostnameVerifier = null;
	private boolean checkHostname = true;
	/**
	 * Becomes true only after the handshake and any hostname check have passed.
	 */
	private boolean sslHandshakeSuccessful = false;

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}
	
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	public void setCheckHostname(boolean checkHostname) {
		this.checkHostname = checkHostname;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (sslContext == null){
			throw new IllegalArgumentException("Property 'sslContext' or 'sslContextGenerator' is required");
		}
		if (hostnameVerifier == null){
			hostnameVerifier = new CertificateHostnameVerifier();
		}
		super.afterPropertiesSet();
	}

	@Override
	protected Socket openSocket() throws Exception {
		Socket socket = null;
		try {
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			SocketAddress socketAddress = new InetSocketAddress(getAddress(), getPort());
			socket = new Socket();
			// Connecting the plain socket first lets the connect timeout apply before TLS is
			// layered on top.
			socket.connect(socketAddress, getConnectTimeout());
			// With autoClose true, closing the SSL socket also closes the plain socket under it.
			SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, getAddress(), getPort(), true);
			sslSocket.startHandshake();
			SSLSession sslSession = sslSocket.getSession();
			if (checkHostname){
				// The check runs on the finished session, so a mismatch throws after the
				// handshake, and the socket is then closed in the catch block.
				if (!hostnameVerifier.verify(getAddress(), sslSession)) {
					throw new IOException("Hostname verification failed");
				}
			}
			sslHandshakeSuccessful = true;
			return sslSocket;
		} catch (Exception e){
			// On any failure the plain socket is closed before the exception is rethrown
			// unchanged.
			CloseUtil.close(socket);
			throw e;
		}
	}
	
	@Override
	public boolean isConnectionEstablished() {
		// A connection counts as established only if the base check passes and the TLS setup
		// finished.
		if (!super.isConnectionEstablished()){
			return false;
		} else {
			return sslHandshakeSuccessful;
		}
	}
	
	
}
