/*
 * Builds a TLS SSLContext once, in the constructor, with trust managers initialised from the key
 * store that SystemTrustStore returns, and then passes every cipher-suite query and socket
 * creation to that context's socket factory. Any failure while building it is rethrown as a
 * RuntimeException, so construction either yields a working factory or fails.
 */
package si.elmevo.common.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust the certificates of the system trust store.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set once by the constructor and only read afterwards.
     */
    private SSLSocketFactory socketFactory;

    public TlsSocketFactory() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Certificates that chain to an entry in this key store are accepted; the factory's
            // default algorithm decides how chains are checked.
            trustManagerFactory.init(SystemTrustStore.getSystemTrustStore());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key-manager argument means no client certificate is offered; a fresh
            // SecureRandom seeds the context.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException("Error creating TLS socket factory", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket for the caller to connect later.
        return socketFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Puts TLS on top of a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes the underlying one.
        return socketFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return socketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return socketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return socketFactory.createSocket(address, port, localAddress, localPort);
    }

}
