/*
 * Runs TLS handshakes over loopback between a server and a client built from keystores of one test
 * PKI. Both ends must authenticate, and each side's session shows the other's certificate. One
 * test checks wildcard host matching in the hostname verifier. The other builds contexts through
 * the custom generator and checks trust-all, a foreign trust store and a revoked server
 * certificate. Every handshake goes through one helper, which echoes a byte and returns both ends'
 * sessions.
 */
package si.elmevo.common.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

import si.elmevo.common.x509cert.TestPki;

import sun.security.x509.X509CertImpl;

class SslTest {

	/**
	 * All three fields come from one PKI, so any keystore it builds trusts both the server and the
	 * client certificate.
	 */
	private static final TestPki pki = new TestPki();
	private static final KeyPair serverKeys = TestPki.keys();
	/**
	 * The server certificate is issued for "localhost", matching the name the client gives the
	 * peer.
	 */
	private static final X509CertImpl serverCertificate = pki.issue("localhost", serverKeys);
	private static final KeyPair clientKeys = TestPki.keys();
	private static final X509CertImpl clientCertificate = pki.issue("client", clientKeys);

	/**
	 * Handshake on 127.0.0.1 (the client names the peer "localhost"); returns the client's and the
	 * server's session after one byte went each way.
	 */
	private static SSLSession[] handshake(SSLContext serverContext, SSLContext clientContext) throws Exception {
		// Port 0 picks a free port; with a backlog of 1 and one accept, each call serves a single
		// client.
		try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setNeedClientAuth(true);
			// The accept timeout makes the server thread fail instead of waiting forever if the
			// client never connects.
			server.setSoTimeout(10000);
			CompletableFuture<SSLSession> serverSide = new CompletableFuture<>();
			// The server thread hands back its session or its error through the future, so a
			// server-side handshake failure reaches the test thread.
			new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.setSoTimeout(10000);
					socket.getOutputStream().write(socket.getInputStream().read());
					serverSide.complete(socket.getSession());
				}
				catch (Exception e) {
					serverSide.completeExceptionally(e);
				}
			}).start();
			// A plain socket is opened first and TLS is layered on it with autoClose, so both
			// close together.
			try (Socket plain = new Socket(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
					SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), true)) {
				client.setSoTimeout(10000);
				client.getOutputStream().write(7);
				// The echoed byte shows the handshake and data transfer both finished.
				assertEquals(7, client.getInputStream().read());
				// The server's session is awaited for at most 10 seconds; a server-side failure is
				// rethrown wrapped by get.
				return new SSLSession[] { client.getSession(), serverSide.get(10, TimeUnit.SECONDS) };
			}
		}
	}

	/**
	 * Builds a context with exactly one key manager and one trust manager; null asks for the
	 * default random source.
	 */
	private static SSLContext context(KeyManager keyManager, TrustManager trustManager) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(new KeyManager[] { keyManager }, new TrustManager[] { trustManager }, null);
		return context;
	}

	/**
	 * Sets up the generator with TLSv1.2, date checking, trust-all as given and an optional
	 * revocation checker. It is initialised before the context is generated.
	 */
	private static SSLContext generated(KeyStore keys, KeyStore trust, boolean trustAll, RevokedCertificateChecker checker) throws Exception {
		CustomSslContextGenerator generator = new CustomSslContextGenerator();
		generator.setProtocol("TLSv1.2");
		generator.setKeyRepository(new KeystoreCertificateRepository(keys, TestPki.PASSWORD));
		// The trust repository is built without a password, because it only needs to read
		// certificates.
		generator.setTrustStoreRepository(new KeystoreCertificateRepository(trust));
		generator.setTrustAll(trustAll);
		generator.setCheckDate(true);
		generator.setRevokedCertificateChecker(checker);
		generator.afterPropertiesSet();
		return generator.generateSSLContext();
	}

	@Test
	void keystoreManagersAuthenticateBothEnds() throws Exception {
		KeyStore serverStore = pki.keyStore("server", serverKeys, serverCertificate);
		KeyStore clientStore = pki.keyStore("client", clientKeys, clientCertificate);
		// With no alias and no key, this store only holds trusted material from the PKI, used as
		// the trust store.
		KeyStore trustStore = pki.keyStore(null, null);
		SSLContext server = context(new KeystoreKeyManager(serverStore, TestPki.PASSWORD), new KeystoreTrustManager(trustStore));

		SSLSession[] sessions = handshake(server, context(new KeystoreKeyManager(clientStore, TestPki.PASSWORD), new KeystoreTrustManager(trustStore)));
		// Each side sees the other's own certificate first in its peer chain.
		assertEquals(serverCertificate, sessions[0].getPeerCertificates()[0]);
		assertEquals(clientCertificate, sessions[1].getPeerCertificates()[0]);

		KeyStore otherTrustStore = new TestPki().keyStore(null, null);
		// A new TestPki has a different CA, so the client does not trust the server and the
		// handshake fails with SSLException.
		assertThrows(SSLException.class, () -> handshake(server, context(new KeystoreKeyManager(clientStore, TestPki.PASSWORD), new KeystoreTrustManager(otherTrustStore))));
	}

	@Test
	void hostnameVerifierMatchesWildcardCommonName() throws Exception {
		KeyPair keys = TestPki.keys();
		// The server certificate is issued for "*.example.com", and the CA is added to its chain.
		KeyStore serverStore = pki.keyStore("server", keys, pki.issue("*.example.com", keys), pki.ca);
		KeyStore clientStore = pki.keyStore("client", clientKeys, clientCertificate);
		KeyStore trustStore = pki.keyStore(null, null);

		SSLSession session = handshake(context(new KeystoreKeyManager(serverStore, TestPki.PASSWORD), new KeystoreTrustManager(trustStore)),
				context(new KeystoreKeyManager(clientStore, TestPki.PASSWORD), new KeystoreTrustManager(trustStore, true, false)))[0];

		assertTrue(new CertificateHostnameVerifier().verify("www.example.com", session));
		assertFalse(new CertificateHostnameVerifier().verify("www.example.org", session));
		// With both flags false, the wildcard is compared as literal text: only "*.example.com"
		// itself matches.
		assertFalse(new CertificateHostnameVerifier(false, false).verify("www.example.com", session));
		assertTrue(new CertificateHostnameVerifier(false, false).verify("*.example.com", session));
	}

	@Test
	void generatedContextsHandshakeUnlessServerRevoked() throws Exception {
		KeyStore serverStore = pki.keyStore("server", serverKeys, serverCertificate);
		KeyStore clientStore = pki.keyStore("client", clientKeys, clientCertificate);
		KeyStore trustStore = pki.keyStore(null, null);
		KeyStore otherTrustStore = new TestPki().keyStore(null, null);
		SSLContext server = generated(serverStore, trustStore, false, null);

		// An empty revocation list lets the handshake through, and TLSv1.2 from the generator is
		// the protocol used.
		SSLSession[] sessions = handshake(server, generated(clientStore, trustStore, false, new ListRevokedCertificateChecker()));
		assertEquals("TLSv1.2", sessions[0].getProtocol());
		assertEquals(clientCertificate, sessions[1].getPeerCertificates()[0]);
		// The server receives a chain of 2, which here must be the client certificate and the CA.
		assertEquals(2, sessions[1].getPeerCertificates().length);

		// trustAll lets the client accept the server despite the foreign trust store; the server
		// still trusts the client, which was issued by the shared PKI.
		handshake(server, generated(clientStore, otherTrustStore, true, null));
		// The same foreign trust store without trustAll rejects the server.
		assertThrows(SSLException.class, () -> handshake(server, generated(clientStore, otherTrustStore, false, null)));
		// Listing the server certificate's serial as revoked makes the client refuse an otherwise
		// trusted server.
		assertThrows(SSLException.class, () -> handshake(server,
				generated(clientStore, trustStore, false, new ListRevokedCertificateChecker(new RevokedCertificate(serverCertificate.getSerialNumber())))));
	}
}
