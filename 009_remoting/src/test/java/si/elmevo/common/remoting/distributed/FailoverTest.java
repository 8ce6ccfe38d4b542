/*
 * Tests the failover proxies: DistributedService over in-process Greeter objects,
 * HttpDistributedService over HTTP invoker endpoints, and RmiDistributedService over RMI
 * registries. In each case an unreachable service is listed before a working one, so a call
 * succeeds only if the proxy moves on to the next entry. The first test also checks two rules: a
 * failed entry is skipped until its fail timeout has passed, and an exception thrown by the
 * service itself is rethrown rather than failed over.
 */
package si.elmevo.common.remoting.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;
import org.springframework.remoting.rmi.RmiServiceExporter;

import com.sun.net.httpserver.HttpServer;

import si.elmevo.common.remoting.Greeter;
import si.elmevo.common.remoting.GreeterImpl;

class FailoverTest {

	/** RMI registry and service listen on loopback only. */
	private static class LoopbackSockets implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return new Socket(host, port);
		}

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			// Binds to the loopback address only; 50 is the connection backlog.
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	}

	@BeforeAll
	static void rmiOnLoopback() {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	}

	/**
	 * Opens and immediately closes a socket on port 0 to learn a free port. Nothing listens there
	 * afterwards, so the port serves as a dead address for the failover cases.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void failedServiceIsSkippedForItsFailTimeout() throws Exception {
		AtomicInteger downCalls = new AtomicInteger();
		Greeter down = new Greeter() {
			@Override
			public String greet(String name) {
				downCalls.incrementAndGet();
				// RemoteConnectFailureException is the connection failure the distributed proxy
				// treats as a down service.
				throw new RemoteConnectFailureException("down", null);
			}

			@Override
			public String fail(String reason) {
				throw new RemoteConnectFailureException("down", null);
			}
		};
		DistributedService service = new DistributedService();
		service.setServiceInterface(Greeter.class);
		service.setServiceList(new Object[] { down, new GreeterImpl() });
		// A fail timeout of 1000 ms, matched below by the 1100 ms sleep.
		service.setFailTimeouts(new long[] { 1000 });
		service.afterPropertiesSet();
		Greeter greeter = (Greeter) service.getObject();

		assertEquals("Hello Ana", greeter.greet("Ana"));
		assertEquals("Hello Bo", greeter.greet("Bo"));
		// Only the first call reached down; after it failed, the call for Bo went straight to
		// GreeterImpl.
		assertEquals(1, downCalls.get());
		// the service's own exception is not a failure of the service: it is thrown, not failed over
		assertThrows(IllegalStateException.class, () -> greeter.fail("no"));
		Thread.sleep(1100);
		// After the 1100 ms sleep the timeout has passed, so down is tried once more (count 2)
		// before failing over again.
		assertEquals("Hello Ana", greeter.greet("Ana"));
		assertEquals(2, downCalls.get());
	}

	@Test
	void httpInvokerFailover() throws Exception {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setService(new GreeterImpl());
		exporter.setServiceInterface(Greeter.class);
		exporter.afterPropertiesSet();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/greeter", exporter);
		server.start();
		try {
			HttpDistributedService service = new HttpDistributedService();
			service.setServiceInterface(Greeter.class);
			// Two ';'-separated URLs with the dead free port first, so the call has to fail over
			// to the live server.
			service.setAddressString("http://127.0.0.1:" + freePort() + "/greeter;http://127.0.0.1:"
					+ server.getAddress().getPort() + "/greeter");
			service.afterPropertiesSet();
			GreeterImpl.assertRemote((Greeter) service.getObject(), "Ana");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void rmiFailover() throws Exception {
		// This port gets the real registry; the first address in the list uses a second free port
		// with nothing on it.
		int port = freePort();
		RmiServiceExporter exporter = new RmiServiceExporter();
		exporter.setServiceName("greeter");
		exporter.setService(new GreeterImpl());
		exporter.setServiceInterface(Greeter.class);
		exporter.setRegistryPort(port);
		// Spring's exporter also uses a client factory that implements RMIServerSocketFactory as
		// the server factory, so both the registry and the service listen only on loopback.
		exporter.setRegistryClientSocketFactory(new LoopbackSockets());
		exporter.setClientSocketFactory(new LoopbackSockets());
		exporter.afterPropertiesSet();
		try {
			RmiDistributedService service = new RmiDistributedService();
			service.setServiceInterface(Greeter.class);
			service.setAddressList(new String[] { "rmi://127.0.0.1:" + freePort() + "/greeter",
					"rmi://127.0.0.1:" + port + "/greeter" });
			service.afterPropertiesSet();
			GreeterImpl.assertRemote((Greeter) service.getObject(), "Ana");
		} finally {
			// Runs even when an assertion fails, so the exported service and registry do not
			// outlive the test.
			exporter.destroy();
		}
	}

}
