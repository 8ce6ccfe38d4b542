package si.elmevo.common.ehcache.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import si.elmevo.common.cache.tcp.TcpCacheManagerTest;

/** Two Ehcache managers in one JVM, each listening and naming the other as its peer, configured as in an ehcache.xml. */
class TcpEhcacheTest {

	/**
	 * Created once in startNodes and shut down in stopNodes, so cache contents carry over between
	 * tests; each test uses its own keys.
	 */
	private static CacheManager a;
	private static CacheManager b;

	@BeforeAll
	static void startNodes() throws Exception {
		// Both ports are chosen before either node starts, because each node's XML needs its
		// peer's port.
		int portA = freePort();
		int portB = freePort();
		a = node("a", "tcp", portA, portB);
		b = node("b", "tcp", portB, portA);
	}

	@AfterAll
	static void stopNodes() {
		b.shutdown();
		a.shutdown();
	}

	@Test
	void putUpdateAndRemoveReachTheOtherNode() throws Exception {
		Ehcache cacheA = a.getEhcache("users");
		Ehcache cacheB = b.getEhcache("users");
		// the peers connect in the background
		await(() -> {
			cacheB.put(new Element("k", "v1"));
			return cacheA.get("k") != null;
		});
		cacheB.put(new Element("k", "v2"));
		await(() -> "v2".equals(cacheA.get("k").getObjectValue()));
		cacheB.remove("k");
		await(() -> cacheA.get("k") == null);
	}

	@Test
	void missingKeyIsLoadedFromTheOtherNode() throws Exception {
		// put on A without replication: B does not hold the key
		a.getEhcache("users").put(new Element("only", "onA"), true);
		Ehcache cacheB = b.getEhcache("users");
		assertNull(cacheB.get("only"));
		// Polled because the loader's link to A may not exist yet; null loader and argument mean
		// the cache's configured loaders are used.
		await(() -> cacheB.getWithLoader("only", null, null) != null);
		assertEquals("onA", cacheB.get("only").getObjectValue());
	}

	@Test
	void sslAddressesUseTheDefaultSslContext() throws Exception {
		// The default SSLContext is shared by the whole process, so it is saved here and restored
		// in finally after both nodes shut down.
		SSLContext previous = SSLContext.getDefault();
		SSLContext.setDefault(TcpCacheManagerTest.loopbackSslContext());
		int portA = freePort();
		int portB = freePort();
		CacheManager sslA = node("sslA", "ssl", portA, portB);
		CacheManager sslB = node("sslB", "ssl", portB, portA);
		try {
			await(() -> {
				sslB.getEhcache("users").put(new Element("k", "v"));
				return sslA.getEhcache("users").get("k") != null;
			});
			sslA.getEhcache("users").put(new Element("only", "onA"), true);
			await(() -> sslB.getEhcache("users").getWithLoader("only", null, null) != null);
		} finally {
			sslB.shutdown();
			sslA.shutdown();
			SSLContext.setDefault(previous);
		}
	}

	private static CacheManager node(String name, String scheme, int port, int peerPort) {
		// LISTEN_URL is this node's own address and providerURL is its peer's; the loader gets the
		// same peer URL, so misses are fetched from the peer. The scheme is "tcp" or "ssl".
		String xml = "<ehcache name='" + name + "' updateCheck='false'>"
				+ "<cacheManagerPeerProviderFactory class='" + TcpCacheManagerPeerProviderFactory.class.getName() + "'"
				+ " properties='LISTEN_URL=" + scheme + "://127.0.0.1:" + port + ",providerURL=" + scheme + "://127.0.0.1:" + peerPort + "'/>"
				+ "<defaultCache maxEntriesLocalHeap='100'/>"
				+ "<cache name='users' maxEntriesLocalHeap='100'>"
				+ "<cacheEventListenerFactory class='" + TcpCacheReplicatorFactory.class.getName() + "'/>"
				+ "<cacheLoaderFactory class='" + TcpCacheLoaderFactory.class.getName() + "' properties='providerURL=" + scheme + "://127.0.0.1:" + peerPort + "'/>"
				+ "</cache></ehcache>";
		return new CacheManager(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed at once so a node can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks 50 ms apart, about 10 seconds. The final assert checks once more, so a
		// condition that became true after the last sleep still passes. A condition with side
		// effects, such as a put, runs on every check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
