/*
 * Checks the UDP senders, receivers and network clients, plain and AES, over loopback unicast and
 * an interface-local multicast group. Plain sender and receiver pairs are wired by hand and read
 * with the receiver's receiveMessage. Client pairs go through assertCarried, which starts the
 * listener on a fresh port, aims the sender at it, and compares the sent object with what the
 * supplied Received reads. Each pair is destroyed before the next one is built.
 */
package si.elmevo.common.network.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Every datagram goes to 127.0.0.1 or to an interface-local IPv6 multicast group (ff01::/16), which
 * the kernel delivers to local members only and never puts on a wire; no broadcast address is used.
 */
class UdpNetworkTest {

    private static final String LOOPBACK = "127.0.0.1";
    private static final String GROUP = "ff01::e1";

    @Test
    void unicastSenderReceiverAndClients() throws Exception {
        UdpMessageReceiver receiver = new UdpMessageReceiver();
        // getLocalPort gives the sender the port the receiver actually bound after
        // afterPropertiesSet.
        receiver.setPort(freePort());
        receiver.afterPropertiesSet();
        UdpMessageSender sender = new UdpMessageSender();
        sender.setAddress(LOOPBACK);
        sender.setPort(receiver.getLocalPort());
        sender.afterPropertiesSet();
        sender.sendMessage("unicast");
        // getData of the received message is expected to equal the object that was sent.
        assertEquals("unicast", receiver.receiveMessage().getData());
        sender.destroy();
        receiver.destroy();

        BlockingQueue<Object> handled = new LinkedBlockingQueue<>();
        UdpNetworkClient listener = new UdpNetworkClient();
        // With a handler set, arriving messages go to it, so this check reads from the handled
        // queue with a 10-second limit.
        listener.setNetworkMessageHandler(message -> handled.add(message.getData()));
        assertCarried(listener, new UdpNetworkClient(), LOOPBACK, "client", () -> handled.poll(10, TimeUnit.SECONDS));

        AesUdpNetworkClient aesListener = new AesUdpNetworkClient();
        aesListener.setKeyAsString("udp secret");
        AesUdpNetworkClient aesSender = new AesUdpNetworkClient();
        aesSender.setKeyAsString("udp secret");
        // Both ends use the same key string, so the listener can read what the sender encrypted.
        assertCarried(aesListener, aesSender, LOOPBACK, "aes", () -> aesListener.receiveMessage().getData());
    }

    @Test
    void broadcastAndMulticastOnLoopbackOnly() throws Exception {
        UdpMessageReceiver receiver = new UdpMessageReceiver();
        receiver.setPort(freePort());
        receiver.afterPropertiesSet();
        UdpBroadcastMessageSender broadcastSender = new UdpBroadcastMessageSender();
        // Although this is the broadcast sender, its target is loopback, so the datagram stays on
        // the host.
        broadcastSender.setAddress(LOOPBACK);
        broadcastSender.setPort(receiver.getLocalPort());
        broadcastSender.afterPropertiesSet();
        broadcastSender.sendMessage("broadcast");
        assertEquals("broadcast", receiver.receiveMessage().getData());
        broadcastSender.destroy();
        receiver.destroy();

        UdpBroadcastMessageSenderAndReceiver broadcastListener = new UdpBroadcastMessageSenderAndReceiver();
        UdpBroadcastMessageSenderAndReceiver broadcaster = new UdpBroadcastMessageSenderAndReceiver();
        // Only the listener gets its address list here; assertCarried sets the broadcaster's list.
        broadcastListener.setAddresses(new String[] { LOOPBACK });
        assertCarried(broadcastListener, broadcaster, LOOPBACK, "both ways", () -> broadcastListener.receiveMessage().getData());

        AesUdpBroadcastMessageSenderAndReceiver aesBroadcastListener = new AesUdpBroadcastMessageSenderAndReceiver();
        AesUdpBroadcastMessageSenderAndReceiver aesBroadcaster = new AesUdpBroadcastMessageSenderAndReceiver();
        aesBroadcastListener.setAddresses(new String[] { LOOPBACK });
        aesBroadcastListener.setKeyAsString("broadcast secret");
        aesBroadcaster.setKeyAsString("broadcast secret");
        assertCarried(aesBroadcastListener, aesBroadcaster, LOOPBACK, "aes broadcast", () -> aesBroadcastListener.receiveMessage().getData());

        MulticastMessagesReceiver groupReceiver = new MulticastMessagesReceiver();
        groupReceiver.setAddress(GROUP);
        groupReceiver.setPort(freePort());
        groupReceiver.afterPropertiesSet();
        MulticastMessageSender groupSender = new MulticastMessageSender();
        groupSender.setAddress(GROUP);
        groupSender.setPort(groupReceiver.getPort());
        groupSender.afterPropertiesSet();
        groupSender.sendMessage("multicast");
        assertEquals("multicast", groupReceiver.receiveMessage().getData());
        groupSender.destroy();
        groupReceiver.destroy();

        MulticastNetworkClient groupListener = new MulticastNetworkClient();
        groupListener.setAddress(GROUP);
        assertCarried(groupListener, new MulticastNetworkClient(), GROUP, "group client", () -> groupListener.receiveMessage().getData());

        AesMulticastNetworkClient aesGroupListener = new AesMulticastNetworkClient();
        AesMulticastNetworkClient aesGroupSender = new AesMulticastNetworkClient();
        aesGroupListener.setAddress(GROUP);
        aesGroupListener.setKeyAsString("group secret");
        aesGroupSender.setKeyAsString("group secret");
        assertCarried(aesGroupListener, aesGroupSender, GROUP, "aes group", () -> aesGroupListener.receiveMessage().getData());
    }

    /**
     * Lets each call site supply its own way to read the arrived object, and that read may throw a
     * checked exception.
     */
    interface Received {
        Object get() throws Exception;
    }

    /** Starts the listener on a free local port, sends the object to it from the sender and checks what arrived. */
    private static <T extends AbstractNetworkClient> void assertCarried(T listener, T sender, String address, Object object, Received received)
            throws Exception {
        // The listener is configured and started first, so its port is open before the sender
        // sends.
        listener.setLocalPort(freePort());
        listener.afterPropertiesSet();
        // The combined broadcast class is given a list of addresses instead of a single address.
        if (sender instanceof UdpBroadcastMessageSenderAndReceiver) {
            ((UdpBroadcastMessageSenderAndReceiver) sender).setAddresses(new String[] { address });
        } else {
            sender.setAddress(address);
        }
        // Uses the port the listener actually bound, read after its afterPropertiesSet.
        sender.setPort(listener.getLocalPort());
        sender.afterPropertiesSet();
        try {
            sender.sendMessage(object);
            // assertEquals compares with equals, so the object must come back with an equal value,
            // as the strings passed here do.
            assertEquals(object, received.get());
        } finally {
            sender.destroy();
            listener.destroy();
        }
    }

    private static int freePort() throws Exception {
        // Binds UDP port 0 on loopback to learn a free port, and closing the socket frees it for
        // the component to bind.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            return socket.getLocalPort();
        }
    }
}
