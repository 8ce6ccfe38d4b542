/*
 * Answers discovery broadcasts. It binds a UDP receiver to the first port in a range that can be
 * set up, then listens on a daemon thread. For each discovery package from the same broadcast
 * domain, it replies directly to the sender's address and reply port. The reply is a map from the
 * uuid of each local Hazelcast instance to its member port.
 */
package si.elmevo.common.hazelcast;

import com.hazelcast.core.HazelcastInstance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.udp.UdpMessageReceiver;
import si.elmevo.common.network.udp.UdpMessageSender;

public class HazelcastBroadcastReplier {

	private static final Logger log = LoggerFactory.getLogger(HazelcastBroadcastReplier.class);

	private UdpMessageReceiver udpMessageReceiver = null;

	public HazelcastBroadcastReplier(final List<HazelcastInstance> hazelcastInstances, final String broadcastDomain,
			int broadcastPort, int broadcastPortCount) {
		// Tries ports in order, moving on after a failure and stopping at the first success. With
		// 5000 and a count of 3, a busy 5000 leads to 5001. If every port fails, the field is null
		// and nothing listens.
		for (int i = 0; i < broadcastPortCount; i++) {
			final int port = broadcastPort + i;
			try {
				udpMessageReceiver = new UdpMessageReceiver();
				udpMessageReceiver.setPort(port);
				udpMessageReceiver.afterPropertiesSet();

				final Thread thread = new Thread("Hazelcast broadcast replier for port " + port) {
					@Override
					public void run() {
						log.debug("Hazelcast broadcast replier started on port {}", port);
						// The field is read on each turn, so close ends the loop after the current
						// receive returns.
						while (udpMessageReceiver != null) {
							try {
								NetworkMessage networkMessage = udpMessageReceiver.receiveMessage();
								HazelcastDiscoveryPackage discoveryPackage = (HazelcastDiscoveryPackage) networkMessage
										.getData();
								log.trace("Received package: {}", discoveryPackage);

								// Packages for other domains get no answer, so separate clusters
								// sharing a network stay apart.
								if (broadcastDomain.equals(discoveryPackage.getBroadcastDomain())) {
									// Each reply gets its own sender, aimed at the discoverer's
									// address and its announced reply port, and destroyed after
									// sending.
									UdpMessageSender messageSender = new UdpMessageSender();
									messageSender.setAddress(networkMessage.getSender().getHostAddress());
									messageSender.setPort(discoveryPackage.getReplyToPort());
									messageSender.afterPropertiesSet();

									Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
									// Locks the caller's list while reading it, so other code that
									// changes the list under the same lock cannot interleave.
									synchronized (hazelcastInstances) {
										for (HazelcastInstance hazelcastInstance : hazelcastInstances) {
											// The uuid key lets the discoverer drop duplicate
											// answers for the same member.
											String uuid = hazelcastInstance.getCluster().getLocalMember().getUuid();
											Integer port = hazelcastInstance.getCluster().getLocalMember().getAddress()
													.getPort();
											ports.put(uuid, port);
										}
									}

									messageSender.sendMessage(new HazelcastReplyPackage(ports));

									messageSender.destroy();
								}
							} catch (Exception ex) {
								// Malformed packets or failed replies are logged at trace and the
								// loop keeps listening.
								log.trace("Error processing message", ex);
							}
						}
						log.debug("Hazelcast broadcast replier on port {} stopped", port);
					}
				};
				thread.setDaemon(true);
				thread.start();
			} catch (Exception ex) {
				log.trace("Error starting udp listener on port " + port, ex);
				try {
					udpMessageReceiver.destroy();
				} catch (Exception e) {
					// ignore
				}
				udpMessageReceiver = null;
				continue;
			}
			break;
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

}
