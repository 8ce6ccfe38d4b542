/*
 * Starts two Hazelcast members from one HazelcastInstanceFactory on consecutive loopback ports
 * found at run time and checks that they join one two-member cluster. It then sends a
 * HazelcastDiscoveryPackage by UDP to a HazelcastBroadcastReplier and expects a reply that maps
 * the first member's UUID to the port. The system properties set at the start are cleared in
 * finally so later tests do not inherit them.
 */
package si.elmevo.common.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.hazelcast.core.HazelcastInstance;

import si.elmevo.common.network.udp.UdpMessageReceiver;
import si.elmevo.common.network.udp.UdpMessageSender;

/**
 * Two members on 127.0.0.1 joined over TCP (multicast off, phone-home off). The broadcast
 * discoverer sends to every interface's broadcast address and cannot be given another, so only the
 * replier is asked, over 127.0.0.1.
 */
class HazelcastInstanceFactoryTest {

    /**
     * A join wait of 0 removes Hazelcast's delay before joining, and bind.any false with
     * localAddress keeps the members on 127.0.0.1.
     */
    private static final Map<String, String> PROPERTIES = Map.of("hazelcast.phone.home.enabled", "false", "hazelcast.local.localAddress",
            "127.0.0.1", "hazelcast.socket.bind.any", "false", "hazelcast.wait.seconds.before.join", "0");

    @Test
    void tcpMembersOnLoopbackFormOneClusterAndReplierAnswers() throws Exception {
        // Set before the factory is configured or any member starts.
        PROPERTIES.forEach(System::setProperty);
        HazelcastInstanceFactory factory = new HazelcastInstanceFactory();
        int port;
        // Port 0 yields a free port, closed at once so the first member can bind it; port + 1 is
        // not checked and is taken to be free for the second member.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        factory.setPort(port);
        factory.setPortCount(2);
        factory.setTcpAddresses(new String[] { "127.0.0.1:" + port, "127.0.0.1:" + (port + 1) });
        // Called after all setters, as with Spring's InitializingBean; generateHazelcastInstance
        // is only used after this call.
        factory.afterPropertiesSet();
        UdpMessageReceiver receiver = new UdpMessageReceiver();
        try {
            HazelcastInstance first = factory.generateHazelcastInstance();
            HazelcastInstance second = factory.generateHazelcastInstance();
            assertEquals(2, first.getCluster().getMembers().size());
            assertEquals(2, second.getCluster().getMembers().size());

            // The replier gets only the first member and the cluster port number; it uses that
            // number for UDP, which does not collide with the members' TCP ports.
            HazelcastBroadcastReplier replier = new HazelcastBroadcastReplier(List.of(first), "test domain", port, 1);
            receiver.afterPropertiesSet();
            UdpMessageSender sender = new UdpMessageSender();
            sender.setAddress("127.0.0.1");
            sender.setPort(port);
            sender.afterPropertiesSet();
            // The package carries the receiver's own port, which tells the replier where to send
            // its answer.
            sender.sendMessage(new HazelcastDiscoveryPackage("test domain", receiver.getLocalPort()));
            HazelcastReplyPackage reply = (HazelcastReplyPackage) receiver.receiveMessage().getData();
            // Only the first member's UUID appears, matching the single instance given to the
            // replier.
            assertEquals(Map.of(first.getCluster().getLocalMember().getUuid(), port), reply.getPorts());
            sender.destroy();
            replier.close();
        } finally {
            receiver.destroy();
            factory.destroy();
            PROPERTIES.keySet().forEach(System::clearProperty);
        }
    }
}
