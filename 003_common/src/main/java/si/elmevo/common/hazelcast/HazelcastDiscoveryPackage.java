/*
 * Serializable UDP payload that a discoverer broadcasts. It carries the broadcast domain a replier
 * must match and the local port where the discoverer waits for replies.
 */
package si.elmevo.common.hazelcast;

import java.io.Serializable;

public class HazelcastDiscoveryPackage implements Serializable {

	private static final long serialVersionUID = 1L;
	private String broadcastDomain;
	private int replyToPort;

	public HazelcastDiscoveryPackage(String broadcastDomain, int replyToPort) {
		this.broadcastDomain = broadcastDomain;
		this.replyToPort = replyToPort;
	}

	public String getBroadcastDomain() {
		return broadcastDomain;
	}

	public int getReplyToPort() {
		return replyToPort;
	}

	@Override
	public String toString() {
		return "HazelcastDiscoveryPackage [broadcastDomain=" + broadcastDomain + ", replyToPort=" + replyToPort + "]";
	}

}
