package si.elmevo.common.network.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bouncycastle.tls.TlsServerProtocol;

import si.elmevo.common.tls.KeyManager;
import si.elmevo.common.tls.TrustManager;

/**
 * TCP server that runs a Bouncy Castle TLS handshake on every accepted socket.
 */
public class BcSslTcpNetworkServer extends TcpNetworkServer {

    // ========
    // Fields ========
    private KeyManager keyManager;
    private TrustManager trustManager;
    private boolean needClientAuth = false;


    // ========
    // Setters & Getters ========
    /**
     * Key manager to use as a server identity
     */
    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Trust manager (optional, needed for client certificate validation)
     */
    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * Is client authentication required, needs truststore when true
     */
    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        if (keyManager == null) {
            throw new IllegalArgumentException("Property 'keyManager' is required");
        }
        // The trust manager is only required when client certificates are demanded; otherwise it
        // may stay null.
        if (needClientAuth && trustManager == null) {
            throw new IllegalArgumentException("Property 'trustManager' is required");
        }

        super.afterPropertiesSet();
    }

    @Override
    protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();

        // Create SSL tls server for encryption layer upon regular input/output streams
        CustomTlsServer tlsServer = new CustomTlsServer();
        tlsServer.setKeyManager(keyManager);
        tlsServer.setTrustManager(trustManager);

        // Create tls (ssl) protocol
        TlsServerProtocol tlsServerProtocol = new TlsServerProtocol(inputStream, outputStream);
        tlsServerProtocol.accept(tlsServer);
        // Check for succesfull handshake
        if (tlsServer.isSslSessionValid()) {
            // Refuses the connection when client auth is required and the handshake ended without
            // a client certificate.
            if (needClientAuth) {
                if (tlsServer.getClientCertificate() == null) {
                    throw new IOException("Client certificate was not provided");
                }
            }

            // Everything is ok, continue with tls protocol output/input streams
            OutputStream socketOutputStream = tlsServerProtocol.getOutputStream();
            InputStream socketInputStream = tlsServerProtocol.getInputStream();

            // Create client connection object with hanshaked tls protocol streams
            return new TcpNetworkConnection(socket, socketInputStream, socketOutputStream);
        } else {
            throw new IOException("Ssl session is invalid");
        }
    }

}
