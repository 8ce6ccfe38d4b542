/*
 * Delivers each CacheEventMessage produced by AbstractCacheReplicator to every peer listed by the
 * cache manager's TCP peer provider, one message per send call.
 */
package si.elmevo.common.ehcache.tcp;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.ehcache.common.AbstractCacheReplicator;
import si.elmevo.common.ehcache.common.CacheEventMessage;

public class TcpCacheReplicator extends AbstractCacheReplicator {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheReplicator.class);

	public TcpCacheReplicator() {
	}

	@Override
	public void sendCacheEventMessage(Ehcache cache, CacheEventMessage cacheEventMessage) {
		List eventMessages = new ArrayList(1);
		eventMessages.add(cacheEventMessage);

		CacheManagerPeerProvider provider = cache.getCacheManager()
				.getCacheManagerPeerProvider("TCP");

		// Each peer gets its own try, so one failing peer does not stop delivery to the rest.
		for (CachePeer peer : (List<CachePeer>) provider.listRemoteCachePeers(cache)) {
			try {
				peer.send(eventMessages);
			} catch (Exception e) {
				log.error("Error sending cache event message", e);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy starts with the default flags, with updates sent by copy and the replicator
		// enabled, not with this instance's current values.
		return new TcpCacheReplicator();
	}
}
