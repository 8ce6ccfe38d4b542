/*
 * Builds TLS contexts from keystore-backed repositories and exercises them over loopback sockets
 * against a small echo server. The first test uses one context for both ends, requires client
 * certificates, and checks the session's peer name with the hostname verifier. The second test has
 * a server present a self-signed certificate from a fresh key. It is refused by a client that
 * trusts only the test CA and by the system trust store, and accepted only by a trust-all context.
 * The third test checks that the key manager builds a chain that ends at the self-signed CA
 * instead of looping.
 */
package si.elmevo.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.elmevo.common.certificate.TestPki.CA;
import static si.elmevo.common.certificate.TestPki.LEAF;
import static si.elmevo.common.certificate.TestPki.LEAF_KEYS;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import si.elmevo.common.certificate.CertificateRepository;
import si.elmevo.common.certificate.KeyPairUtil;
import si.elmevo.common.certificate.KeyType;
import si.elmevo.common.certificate.KeystoreCertificateRepository;
import si.elmevo.common.certificate.TestPki;
import si.elmevo.common.keystore.KeyStoreUtil;
import si.elmevo.common.tls.SystemTrustStore;

class SslContextGeneratorTest {

    @Test
    void ownKeyAndTrustManagersCompleteMutualHandshake() throws Exception {
        // Both ends share this context, so each presents LEAF with its key and trusts only CA; the
        // mutual handshake therefore needs LEAF to be issued by CA.
        SSLContext context = SslContextGenerator.generateTLSContext(keys(LEAF, LEAF_KEYS.getPrivate()), trust(CA));
        // Client authentication is required, so the echo only works if the client's certificate is
        // also accepted.
        try (SSLServerSocket server = echoServer(context, true); SSLSocket client = connect(context.getSocketFactory(), server)) {
            client.getOutputStream().write(42);
            assertEquals(42, client.getInputStream().read());

            CertificateHostnameVerifier verifier = new CertificateHostnameVerifier();
            // connect names the peer "localhost", and the server's LEAF certificate must match
            // that name and not an unrelated host.
            assertTrue(verifier.verify("localhost", client.getSession()));
            assertFalse(verifier.verify("example.org", client.getSession()));
        }
    }

    @Test
    void unknownCertificateIsRefusedUnlessTrustingAll() throws Exception {
        // A freshly generated 2048-bit RSA key pair is self-signed, so its certificate has no link
        // to CA.
        KeyPair keys = KeyPairUtil.generateKeyPair(KeyType.RSA, 2048);
        SSLContext serverContext = SslContextGenerator.generateTLSContext(keys(TestPki.selfSigned(keys), keys.getPrivate()), trust(CA));

        // Client authentication is off, so clients with no key of their own, such as the system
        // and trust-all factories, can still get through the handshake.
        try (SSLServerSocket server = echoServer(serverContext, false)) {
            SSLContext own = SslContextGenerator.generateTLSContext(keys(LEAF, LEAF_KEYS.getPrivate()), trust(CA));
            // This client trusts only CA, so the server's self-signed certificate fails the
            // handshake.
            assertThrows(SSLHandshakeException.class, () -> connect(own.getSocketFactory(), server).startHandshake());
            // The system trust store does not hold this self-signed certificate either, so that
            // handshake is refused too.
            assertThrows(SSLHandshakeException.class, () -> connect(SystemTrustStore.getSystemSocketFactory(), server).startHandshake());
            // Only the trust-all context accepts the unknown certificate, and the echoed byte
            // shows the connection really works.
            try (SSLSocket client = connect(SslContextGenerator.generateTrustAllTLSContext().getSocketFactory(), server)) {
                client.getOutputStream().write(7);
                assertEquals(7, client.getInputStream().read());
            }
        }
    }

    @Test
    void keyManagerChainStopsAtSelfSignedCa() throws Exception {
        // The store holds LEAF with its key under "key"; CA is then added as a plain certificate
        // entry, so the chain builder can find LEAF's issuer.
        java.security.KeyStore store = KeyStoreUtil.generateFromCertificateAndPrivateKey("key", LEAF, LEAF_KEYS.getPrivate(), "pass");
        store.setCertificateEntry("ca", CA);
        KeyManager keyManager = new KeyManager(new KeystoreCertificateRepository(store, "pass"));
        // The timeout aborts the chain build after 10 seconds, so a build that kept following a
        // self-signed issuer fails the test instead of hanging it.
        java.security.cert.X509Certificate[] chain = org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
                () -> keyManager.getCertificateChain("key"));
        // CA is self-signed, so the chain must stop after it: exactly LEAF, then CA.
        assertEquals(List.of(LEAF, CA), List.of(chain));
    }

    /**
     * Wraps a certificate and key in a keystore entry aliased "key", protected by "pass", so the
     * key manager can present it.
     */
    private static CertificateRepository keys(Certificate certificate, PrivateKey privateKey) throws Exception {
        return new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificateAndPrivateKey("key", certificate, privateKey, "pass"), "pass");
    }

    /**
     * A store with one certificate entry "ca", used as the trust source.
     */
    private static CertificateRepository trust(Certificate ca) throws Exception {
        return new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificate("ca", ca), "pass");
    }

    /** Answers each connection with the byte it receives. */
    private static SSLServerSocket echoServer(SSLContext context, boolean needClientAuth) throws Exception {
        // Port 0 lets the system pick a free port. The backlog is 5 and the socket is bound to
        // loopback only.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(needClientAuth);
        // The accept loop runs on the common pool until the server socket is closed. Errors from a
        // single connection, such as the refused handshakes, are swallowed so the loop keeps
        // serving.
        CompletableFuture.runAsync(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // The 10-second read timeout frees the loop if a client connects but never
                    // sends a byte.
                    socket.setSoTimeout(10000);
                    socket.getOutputStream().write(socket.getInputStream().read());
                } catch (Exception ignored) {
                }
            }
        });
        return server;
    }

    /** Connects to 127.0.0.1 and names the peer "localhost" for the hostname checks. */
    private static SSLSocket connect(SSLSocketFactory factory, SSLServerSocket server) throws Exception {
        // A plain TCP socket is opened first with its own timeout, and TLS is layered on it.
        // Passing true closes this socket together with the TLS socket.
        Socket socket = new Socket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(10000);
        // The host name "localhost" is what the session reports as the peer, which the hostname
        // checks rely on.
        return (SSLSocket) factory.createSocket(socket, "localhost", server.getLocalPort(), true);
    }
}
