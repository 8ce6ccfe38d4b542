package si.elmevo.common.cache.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.security.cert.Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import si.elmevo.common.cache.CachedValue;
import si.elmevo.common.certificate.KeystoreCertificateRepository;
import si.elmevo.common.certificate.TestPki;
import si.elmevo.common.keystore.KeyStoreUtil;
import si.elmevo.common.security.SslContextGenerator;

/** Two managers in one JVM: A listens, B connects to A. */
public class TcpCacheManagerTest {

	@Test
	void putEvictAndClearReachTheOtherNode() throws Exception {
		replicate("tcp", null);
	}

	@Test
	void sameOverSsl() throws Exception {
		replicate("ssl", loopbackSslContext());
	}

	/** A context with a leaf for 127.0.0.1 (the address the client checks), signed by the test CA, trusting that CA. */
	public static SSLContext loopbackSslContext() throws Exception {
		Certificate certificate = TestPki.subject("127.0.0.1").withHostnames("127.0.0.1").withPublicKey(TestPki.LEAF_KEYS.getPublic())
				.withIssuerData(TestPki.caIssuerData()).withIssuerPrivateKey(TestPki.CA_KEYS.getPrivate()).generate();
		return SslContextGenerator.generateTLSContext(
				new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificateAndPrivateKey("key", certificate, TestPki.LEAF_KEYS.getPrivate(), "pass"), "pass"),
				new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificate("ca", TestPki.CA), "pass"));
	}

	private static void replicate(String scheme, SSLContext context) throws Exception {
		TcpCacheManager a = new TcpCacheManager();
		a.setPort(freePort());
		a.setSslContextGenerator(context == null ? null : () -> context);
		a.afterPropertiesSet();
		TcpCacheManager b = new TcpCacheManager();
		b.setPort(freePort());
		b.setSslContextGenerator(a.getSslContextGenerator());
		b.setClientsAsString(scheme + "://127.0.0.1:" + a.getPort());
		b.afterPropertiesSet();
		try {
			TcpCache cacheA = a.getCache("users");
			TcpCache cacheB = b.getCache("users");
			// B connects in the background: put until A has the value, then A holds B's connection too
			await(() -> {
				cacheB.put("fromB", 1);
				return cacheA.get("fromB") != null;
			});
			cacheA.put("k", "a");
			await(() -> cacheB.get("k") != null);
			assertEquals("a", cacheB.get("k").get());

			cacheB.evict("k");
			await(() -> cacheA.get("k") == null);
			cacheB.clear();
			await(() -> cacheA.get("fromB") == null);

			// a value older than the one held is not taken
			cacheA.put("k", "new");
			await(() -> cacheB.get("k") != null);
			cacheB.addCache("k", new CachedValue("old", cacheB.get("k").getCreatedAt() - 1));
			assertEquals("new", cacheB.get("k").get());
		} finally {
			b.destroy();
			a.destroy();
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
