/*
 * Tests TcpNetworkServer and TcpNetworkClient and their JSSE TLS, BouncyCastle TLS and AES
 * variants on loopback. Each server gets a port that was free a moment earlier. Its connection
 * handler puts every accepted connection into the accepted queue, which the test polls to answer
 * the client. The plain test covers echo, a pending receive outliving a server-side close,
 * delivery to a message handler, and disconnect notification. roundTrip sends an Integer pair and
 * expects the sum back. assertNeverConnects expects a client with the wrong trust or key to stay
 * unconnected.
 */
package si.elmevo.common.network.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.elmevo.common.certificate.TestPki.CA;
import static si.elmevo.common.certificate.TestPki.LEAF;
import static si.elmevo.common.certificate.TestPki.LEAF_KEYS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import si.elmevo.common.certificate.CertificateRepository;
import si.elmevo.common.certificate.KeyPairUtil;
import si.elmevo.common.certificate.KeyType;
import si.elmevo.common.certificate.KeystoreCertificateRepository;
import si.elmevo.common.certificate.TestPki;
import si.elmevo.common.keystore.KeyStoreUtil;
import si.elmevo.common.security.SslContextGenerator;
import si.elmevo.common.tls.CertificateRepositoryKeyManager;
import si.elmevo.common.tls.CertificateRepositoryTrustManager;

/** Object messaging between a TCP server and client on 127.0.0.1: plain, JSSE TLS, BouncyCastle TLS and AES. */
class TcpNetworkTest {

    /**
     * Passes connections from the server's handler to the test. JUnit creates a new test instance
     * per method, so each test starts with an empty queue.
     */
    private final BlockingQueue<TcpNetworkConnection> accepted = new LinkedBlockingQueue<>();

    @Test
    void plainTcpEchoesPushesToHandlerAndReportsDisconnect() throws Exception {
        // A count of 2 covers the first connection, closed by the server, and the second one,
        // dropped when the client is destroyed.
        CountDownLatch disconnected = new CountDownLatch(2);
        TcpNetworkServer server = server(new TcpNetworkServer());
        server.setConnectionEstablishedHandler(connection -> {
            connection.setDisconnectListener(c -> disconnected.countDown());
            accepted.add(connection);
        });
        server.afterPropertiesSet();
        TcpNetworkClient client = client(new TcpNetworkClient(), "127.0.0.1", server.getPort());
        try {
            // Waits up to 10000 ms for the client to report a connection.
            assertTrue(client.waitForConnection(10000));
            client.sendMessage("hi");
            TcpNetworkConnection connection = accepted.poll(10, TimeUnit.SECONDS);
            connection.sendMessage("echo:" + connection.receiveMessage().getData());
            assertEquals("echo:hi", client.receiveMessage().getObject());

            // a receiver waiting when the server drops the connection goes on with the next one
            FutureTask<Object> next = new FutureTask<>(() -> client.receiveMessage().getData());
            Thread receiver = new Thread(next);
            receiver.start();
            while (receiver.getState() != Thread.State.WAITING) Thread.sleep(10);
            connection.close();
            // The client is expected to connect again after the close, giving the server a second
            // connection whose message the pending receive then returns.
            TcpNetworkConnection again = accepted.poll(10, TimeUnit.SECONDS);
            again.sendMessage("again");
            assertEquals("again", next.get(10, TimeUnit.SECONDS));

            BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
            // Once a handler is set, incoming messages are expected to reach it instead of waiting
            // for receiveMessage.
            client.setNetworkMessageHandler(message -> pushed.add(message.getData()));
            again.sendMessage("pushed");
            assertEquals("pushed", pushed.poll(10, TimeUnit.SECONDS));

            // Destroying the client drops the second connection, which brings the latch to zero.
            client.destroy();
            assertTrue(disconnected.await(10, TimeUnit.SECONDS));
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    @Test
    void jsseTlsCarriesObjectsBothWays() throws Exception {
        // One context holds the leaf key and trusts the CA, so each side presents the leaf
        // certificate and accepts the other's, as needClientAuth requires.
        SSLContext context = SslContextGenerator.generateTLSContext(keys(LEAF, LEAF_KEYS.getPrivate()), trust(CA));
        SslTcpNetworkServer server = server(new SslTcpNetworkServer());
        server.setSslContext(context);
        server.setNeedClientAuth(true);
        SslTcpNetworkClient client = new SslTcpNetworkClient();
        client.setSslContext(context);
        roundTrip(server, client);
    }

    @Test
    void needClientAuthStaysWhenWantIsAlsoSet() throws Exception {
        SslTcpNetworkServer server = server(new SslTcpNetworkServer());
        server.setSslContext(SslContextGenerator.generateTLSContext(keys(LEAF, LEAF_KEYS.getPrivate()), trust(CA)));
        server.setNeedClientAuth(true);
        server.setWantClientAuth(true);
        // openSocket builds the listening socket directly, so its flags can be read without any
        // client.
        try (javax.net.ssl.SSLServerSocket socket = (javax.net.ssl.SSLServerSocket) server.openSocket()) {
            // On a plain SSLServerSocket, setWantClientAuth clears the need flag, so this checks
            // that the server keeps need when want is also set.
            assertTrue(socket.getNeedClientAuth());
        }
    }

    @Test
    void bouncyCastleTlsCarriesObjectsAndRefusesUntrustedServer() throws Exception {
        // The same key and trust managers serve both ends, as the JSSE test's shared context does.
        CertificateRepositoryKeyManager keyManager = new CertificateRepositoryKeyManager(keys(LEAF, LEAF_KEYS.getPrivate()));
        CertificateRepositoryTrustManager trustManager = new CertificateRepositoryTrustManager(trust(CA));
        BcSslTcpNetworkServer server = server(new BcSslTcpNetworkServer());
        server.setKeyManager(keyManager);
        server.setTrustManager(trustManager);
        server.setNeedClientAuth(true);
        BcSslTcpNetworkClient client = new BcSslTcpNetworkClient();
        client.setKeyManager(keyManager);
        client.setTrustManager(trustManager);
        roundTrip(server, client);

        // A fresh RSA key with a self-signed certificate that does not chain to the CA, so a
        // client trusting only the CA should refuse this server.
        KeyPair keys = KeyPairUtil.generateKeyPair(KeyType.RSA, 2048);
        BcSslTcpNetworkServer untrusted = server(new BcSslTcpNetworkServer());
        untrusted.setKeyManager(new CertificateRepositoryKeyManager(keys(TestPki.selfSigned(keys), keys.getPrivate())));
        BcSslTcpNetworkClient refused = new BcSslTcpNetworkClient();
        refused.setTrustManager(trustManager);
        assertNeverConnects(untrusted, refused);
    }

    @Test
    void aesCarriesObjectsWithTheSameKeyOnly() throws Exception {
        AesTcpNetworkServer server = server(new AesTcpNetworkServer());
        // Both ends derive their key from the same string.
        server.setKeyAsString("shared secret");
        AesTcpNetworkClient client = new AesTcpNetworkClient();
        client.setKeyAsString("shared secret");
        roundTrip(server, client);

        AesTcpNetworkServer other = server(new AesTcpNetworkServer());
        other.setKeyAsString("shared secret");
        AesTcpNetworkClient wrongKey = new AesTcpNetworkClient();
        // A different key string on the client is expected to keep it from ever reporting a
        // connection.
        wrongKey.setKeyAsString("another secret");
        assertNeverConnects(other, wrongKey);
    }

    /** The client connects as "localhost", the name in the leaf certificate. */
    private void roundTrip(TcpNetworkServer server, TcpNetworkClient client) throws Exception {
        // The handler is registered before afterPropertiesSet, the last setup call on the server.
        server.setConnectionEstablishedHandler(accepted::add);
        server.afterPropertiesSet();
        client(client, "localhost", server.getPort());
        try {
            assertTrue(client.waitForConnection(10000));
            // The Integer array travels as an object; the server casts it back and replies with 1
            // + 2, so the client expects 3.
            client.sendMessage(new Integer[] { 1, 2 });
            TcpNetworkConnection connection = accepted.poll(10, TimeUnit.SECONDS);
            Integer[] request = (Integer[]) connection.receiveMessage().getData();
            connection.sendMessage(request[0] + request[1]);
            assertEquals(3, client.receiveMessage().getData());
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    /**
     * Expects the client to stay unconnected for 1500 ms. poll() without a timeout returns null at
     * once, so the final check also shows the server handed over no connection.
     */
    private void assertNeverConnects(TcpNetworkServer server, TcpNetworkClient client) throws Exception {
        server.setConnectionEstablishedHandler(accepted::add);
        server.afterPropertiesSet();
        client(client, "localhost", server.getPort());
        try {
            assertFalse(client.waitForConnection(1500));
            assertNull(accepted.poll());
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    private static <T extends TcpNetworkServer> T server(T server) throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setPort(socket.getLocalPort());
        }
        server.setAddress("127.0.0.1");
        return server;
    }

    /**
     * Sets the address and port before afterPropertiesSet, so the returned client is fully
     * configured; server() leaves that call to its caller.
     */
    private static <T extends TcpNetworkClient> T client(T client, String address, int port) throws Exception {
        client.setAddress(address);
        client.setPort(port);
        client.afterPropertiesSet();
        return client;
    }

    private static CertificateRepository keys(Certificate certificate, PrivateKey privateKey) throws Exception {
        // The certificate and its key are stored under alias "key", with "pass" for both the
        // keystore entry and the repository.
        return new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificateAndPrivateKey("key", certificate, privateKey, "pass"), "pass");
    }

    private static CertificateRepository trust(Certificate ca) throws Exception {
        // Holds only the CA certificate, under alias "ca".
        return new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificate("ca", ca), "pass");
    }
}
