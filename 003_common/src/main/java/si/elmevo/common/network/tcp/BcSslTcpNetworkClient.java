package si.elmevo.common.network.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.TlsClientProtocol;

import si.elmevo.common.certificate.CertificateHostnameVerifier;
import si.elmevo.common.certificate.HostnameVerifier;
import si.elmevo.common.tls.KeyManager;
import si.elmevo.common.tls.TrustManager;

/**
 * TCP client that runs a Bouncy Castle TLS handshake on each new socket before the connection is
 * handed out.
 */
public class BcSslTcpNetworkClient extends TcpNetworkClient {

    // ========
    // Fields ========
    private KeyManager keyManager;
    private TrustManager trustManager;
    private HostnameVerifier hostnameVerifier = null;
    private boolean checkHostname = true;


    // ========
    // Setters & Getters ========
    /**
     * Key manager to use as a client identity
     */
    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Trust manager for server certificate verification
     */
    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * Hostname verifier (Default is CertificateHostnameVerifier)
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Should check hostname, default is true
     */
    public void setCheckHostname(boolean checkHostname) {
        this.checkHostname = checkHostname;
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // The server certificate is always checked, so a client without a trust manager is refused
        // at startup. A key manager is optional.
        if (trustManager == null) {
            throw new IllegalArgumentException("Property 'trustManager' is required");
        }
        if (hostnameVerifier == null) {
            hostnameVerifier = new CertificateHostnameVerifier();
        }

        super.afterPropertiesSet();
    }

    @Override
    protected TcpNetworkConnection openTcpNetworkConnection(Socket socket) throws Exception {
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();

        // Create SSL tls client for encryption layer upon regular input/output streams
        CustomTlsClient tlsClient = new CustomTlsClient();
        tlsClient.setKeyManager(keyManager);
        tlsClient.setTrustManager(trustManager);
        // The connect address also feeds SNI and the hostname check, so it must be the name in the
        // server certificate, not only an IP.
        tlsClient.setHostname(getAddress());

        // Create tls (ssl) protocol
        TlsClientProtocol tlsClientProtocol = new TlsClientProtocol(inputStream, outputStream);
        // Blocks until the handshake ends or throws.
        tlsClientProtocol.connect(tlsClient);
        // Check for succesfull handshake
        if (tlsClient.isSslSessionValid()) {
            // Check hostname in case of server certificate
            if (checkHostname) {
                // Re-parses the stored certificate as an ASN.1 Certificate, the type the hostname
                // verifier accepts.
                Certificate certificate = Certificate.getInstance(tlsClient.getServerCertificate().getEncoded());
                if (!hostnameVerifier.verify(getAddress(), certificate)) {
                    throw new IOException("Hostname verification failed");
                }
            }

            // Everything is ok, continue with tls protocol output/input streams
            OutputStream socketOutputStream = tlsClientProtocol.getOutputStream();
            InputStream socketInputStream = tlsClientProtocol.getInputStream();

            // Create client connection object with hanshaked tls protocol streams
            return new TcpNetworkConnection(socket, socketInputStream, socketOutputStream);
        } else {
            throw new IOException("Ssl session is invalid");
        }
    }
}
