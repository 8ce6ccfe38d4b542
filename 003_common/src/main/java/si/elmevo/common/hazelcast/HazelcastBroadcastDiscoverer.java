/*
 * Finds Hazelcast members by UDP broadcast. It opens a receiver and starts a daemon thread that
 * records each reply as "ip:port". It then broadcasts a discovery package naming the domain and
 * the receiver's port over a range of ports, and sleeps briefly so replies can arrive before the
 * constructor returns. Replies keep adding members until close.
 */
package si.elmevo.common.hazelcast;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.udp.UdpBroadcastMessageSender;
import si.elmevo.common.network.udp.UdpMessageReceiver;

public class HazelcastBroadcastDiscoverer {

	private static final Logger log = LoggerFactory.getLogger(HazelcastBroadcastDiscoverer.class);
	private Random random = new Random();
	private UdpMessageReceiver udpMessageReceiver = null;
	/**
	 * A uuid is recorded once only; a later reply with the same uuid, even from another address,
	 * adds nothing.
	 */
	private Set<String> processedUuids = new HashSet<String>();
	/**
	 * Keeps arrival order. Writes lock on this set, and getMembers returns it without copying, so
	 * it may change while a caller reads it.
	 */
	private Set<String> members = new LinkedHashSet<String>();

	public HazelcastBroadcastDiscoverer(final String broadcastDomain, int broadcastPort, int broadcastPortTryCount) {
		try {
			// No port is set here; the port in use is read back with getLocalPort and sent as the
			// reply-to port.
			udpMessageReceiver = new UdpMessageReceiver();
			udpMessageReceiver.afterPropertiesSet();

			final Thread thread = new Thread("Hazelcast broadcast discoverer") {
				@Override
				public void run() {
					// Runs until close or a startup failure sets the field to null.
					while (udpMessageReceiver != null) {
						try {
							NetworkMessage networkMessage = udpMessageReceiver.receiveMessage();
							// A packet that is not a HazelcastReplyPackage fails the cast and is
							// skipped by the catch below.
							HazelcastReplyPackage replyPackage = (HazelcastReplyPackage) networkMessage.getData();
							log.trace("Received package: {}", replyPackage);

							String ip = networkMessage.getSender().getHostAddress();
							for (Map.Entry<String, Integer> entry : replyPackage.getPorts().entrySet()) {
								String uuid = entry.getKey();
								Integer port = entry.getValue();
								if (processedUuids.add(uuid)) {
									synchronized (members) {
										members.add(ip + ":" + port);
									}
								}
							}
						} catch (Exception ex) {
							log.trace("Error processing message", ex);
						}
					}
				}
			};
			thread.setDaemon(true);
			thread.start();

			HazelcastDiscoveryPackage discoveryPackage = new HazelcastDiscoveryPackage(broadcastDomain,
					udpMessageReceiver.getLocalPort());

			// With broadcastPort 5000 and a try count of 3, packages go to 5000, 5001 and 5002; a
			// failure on one port does not stop the others.
			for (int j = 0; j < broadcastPortTryCount; j++) {
				try {
					int port = broadcastPort + j;
					UdpBroadcastMessageSender messageSender = new UdpBroadcastMessageSender();
					messageSender.setPort(port);
					messageSender.afterPropertiesSet();
					log.trace("Sending halecast discovery package on port {}", port);
					messageSender.sendMessage(discoveryPackage);
					messageSender.destroy();
				} catch (Exception ex) {
					log.trace("Error sending broadcast message", ex);
				}
			}
			// Blocks the constructor for 200 to 699 ms, giving repliers time to answer before
			// getMembers is first read.
			Thread.sleep(200 + random.nextInt(500));
		} catch (Exception ex) {
			// On failure the receiver is released and set to null, which stops the thread, and
			// members stays empty.
			log.trace("Error starting udp listener on port", ex);
			try {
				udpMessageReceiver.destroy();
			} catch (Exception e) {
				// ignore
			}
			udpMessageReceiver = null;
		}
	}

	public void close() {
		try {
			if (udpMessageReceiver != null) {
				udpMessageReceiver.destroy();
				udpMessageReceiver = null;
			}
		} catch (Exception ex) {
			log.trace("Error closing udp message receiver", ex);
		}
	}

	public Set<String> getMembers() {
		return members;
	}

}
