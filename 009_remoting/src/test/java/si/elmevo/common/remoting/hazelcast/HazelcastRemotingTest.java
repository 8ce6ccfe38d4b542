package si.elmevo.common.remoting.hazelcast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import si.elmevo.common.remoting.Greeter;
import si.elmevo.common.remoting.GreeterImpl;

/** Two embedded Hazelcast members on 127.0.0.1 (TCP join, no multicast, no phone-home). */
class HazelcastRemotingTest {

	/**
	 * Asks the system for a free port and releases it; the member started later binds that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static HazelcastInstance member(int port, int otherPort) {
		Config config = new Config();
		// The shared group name keeps these two members apart from other clusters on the same
		// host.
		config.getGroupConfig().setName("HazelcastRemotingTest");
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.setProperty("hazelcast.socket.bind.any", "false");
		// Removes the usual pause before joining, so the second member joins at once.
		config.setProperty("hazelcast.wait.seconds.before.join", "0");
		// With auto-increment off, each member binds exactly the port its peer lists.
		config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
		config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		// Both members list both addresses; the 1 s connection timeout keeps joining short while a
		// peer is not yet up.
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).setConnectionTimeoutSeconds(1)
				.addMember("127.0.0.1:" + port).addMember("127.0.0.1:" + otherPort);
		return Hazelcast.newHazelcastInstance(config);
	}

	@Test
	void callOnAnotherMember() throws Exception {
		int firstPort = freePort();
		int secondPort = freePort();
		HazelcastInstance provider = member(firstPort, secondPort);
		// Started after the provider with the ports swapped, so each member lists the other as its
		// peer.
		HazelcastInstance caller = member(secondPort, firstPort);
		try {
			HazelcastInvokerServiceExporter invoker = new HazelcastInvokerServiceExporter();
			invoker.setService(new GreeterImpl());
			invoker.setServiceInterface(Greeter.class);
			ServiceExporter exporter = new ServiceExporter();
			exporter.setHazelcastInvokerServiceExporter(invoker);
			exporter.setVersion("1");
			ServiceRepository providerRepository = new ServiceRepository();
			providerRepository.setHazelcastInstance(provider);
			providerRepository.setServiceExporters(List.of(exporter));
			providerRepository.afterPropertiesSet();

			ServiceRepository callerRepository = new ServiceRepository();
			callerRepository.setHazelcastInstance(caller);
			callerRepository.afterPropertiesSet();
			HazelcastServiceProxyFactoryBean factory = new HazelcastServiceProxyFactoryBean();
			factory.setServiceRepository(callerRepository);
			factory.setServiceInterface(Greeter.class);
			factory.setVersion("1");
			factory.afterPropertiesSet();

			GreeterImpl.assertRemote((Greeter) factory.getObject(), "Ana");
			// The repositories are destroyed here, while both members are still running; the
			// members shut down in finally.
			callerRepository.destroy();
			providerRepository.destroy();
		} finally {
			caller.shutdown();
			provider.shutdown();
		}
	}

}
