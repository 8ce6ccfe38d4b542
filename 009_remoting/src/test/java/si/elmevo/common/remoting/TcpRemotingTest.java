/*
 * Calls a Greeter over loopback TCP through two remoting stacks: a remote service with a service
 * proxy factory, and a network service exporter with a network client and proxy. In each case the
 * server-side object is attached to the server before the server's afterPropertiesSet runs. The
 * client side is then built on the server's port. The second test also waits for the server's
 * handler thread for the connection to end once the client is closed.
 */
package si.elmevo.common.remoting;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import si.elmevo.common.network.tcp.TcpNetworkClient;
import si.elmevo.common.network.tcp.TcpNetworkServer;
import si.elmevo.common.remoting.tcp.TcpNetworkProxyFactoryBean;
import si.elmevo.common.remoting.tcp.TcpNetworkServiceExporter;

class TcpRemotingTest {

	/**
	 * Finds a free port by binding port 0 and closing the socket again; the server is given that
	 * port but not started here.
	 */
	private static TcpNetworkServer server() throws Exception {
		TcpNetworkServer server = new TcpNetworkServer();
		server.setAddress("127.0.0.1");
		// Binding to the loopback address with a backlog of one keeps the probe socket local and
		// small.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setPort(socket.getLocalPort());
		}
		return server;
	}

	@Test
	void remoteServiceWithRequestHandler() throws Exception {
		TcpNetworkServer server = server();
		TcpRemoteService remoteService = new TcpRemoteService();
		remoteService.setTcpNetworkServer(server);
		remoteService.setServiceExporters(new ServiceExporter("greeter", new GreeterImpl(), Greeter.class));
		remoteService.afterPropertiesSet();
		// The server's afterPropertiesSet runs only after the remote service has been attached to
		// it.
		server.afterPropertiesSet();
		TcpServiceProxyFactoryBean factory = new TcpServiceProxyFactoryBean();
		factory.setAddress("127.0.0.1");
		factory.setPort(server.getPort());
		factory.setServiceName("greeter");
		factory.setServiceInterface(Greeter.class);
		factory.setReadTimeout(10000);
		factory.afterPropertiesSet();
		try {
			GreeterImpl.assertRemote((Greeter) factory.getObject(), "Ana");
		} finally {
			factory.destroy();
			server.destroy();
		}
	}

	@Test
	void networkServiceExporter() throws Exception {
		TcpNetworkServer server = server();
		TcpNetworkServiceExporter exporter = new TcpNetworkServiceExporter();
		exporter.setTcpNetworkServer(server);
		exporter.setService(new GreeterImpl());
		exporter.setServiceInterface(Greeter.class);
		exporter.afterPropertiesSet();
		server.afterPropertiesSet();
		TcpNetworkClient client = new TcpNetworkClient();
		client.setAddress("127.0.0.1");
		client.setPort(server.getPort());
		client.afterPropertiesSet();
		TcpNetworkProxyFactoryBean factory = new TcpNetworkProxyFactoryBean();
		factory.setServiceInterface(Greeter.class);
		factory.setTcpNetworkClient(client);
		factory.afterPropertiesSet();
		try {
			GreeterImpl.assertRemote((Greeter) factory.getObject(), "Ana");

			// the exporter's thread for the connection ends when the client closes it
			client.destroy();
			String handlerThreadName = "Request handler thread on port " + server.getPort();
			// Polls every 50 ms for up to ten seconds, since the handler thread ends some time
			// after the client closes.
			long waitUntil = System.currentTimeMillis() + 10000;
			while (handlerThreadRuns(handlerThreadName) && System.currentTimeMillis() < waitUntil)
				Thread.sleep(50);
			assertFalse(handlerThreadRuns(handlerThreadName));
		} finally {
			factory.destroy();
			client.destroy();
			exporter.destroy();
			server.destroy();
		}
	}

	/**
	 * Looks through every live thread in the JVM for one with exactly this name.
	 */
	private static boolean handlerThreadRuns(String name) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(name));
	}
}
