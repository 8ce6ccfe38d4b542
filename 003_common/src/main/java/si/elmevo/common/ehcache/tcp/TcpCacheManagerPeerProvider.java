/*
 * Ehcache peer provider backed by one TCP server and a fixed list of TCP clients. init starts the
 * server, then each client, and wraps every client that starts without error in a TcpCachePeer.
 * listRemoteCachePeers returns that same list for any cache and is null until init has run.
 * dispose stops the server, closes the peers and then destroys every client, including those that
 * failed to start.
 */
package si.elmevo.common.ehcache.tcp;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.tcp.TcpNetworkClient;
import si.elmevo.common.network.tcp.TcpNetworkServer;

public class TcpCacheManagerPeerProvider implements CacheManagerPeerProvider {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheManagerPeerProvider.class);

	private CacheManager cacheManager;

	private TcpNetworkServer tcpNetworkServer;

	private List<TcpNetworkClient> tcpNetworkClients;

	private List<TcpCachePeer> cachePeers;

	public TcpCacheManagerPeerProvider(CacheManager cacheManager,
			TcpNetworkServer tcpNetworkServer,
			List<TcpNetworkClient> tcpNetworkClients) {
		this.cacheManager = cacheManager;
		this.tcpNetworkServer = tcpNetworkServer;
		this.tcpNetworkClients = tcpNetworkClients;
	}

	/**
	 * Peers are fixed at construction, so registering and unregistering only log.
	 */
	public void registerPeer(String nodeId) {
		log.trace("Registering peer: {}", nodeId);
	}

	public void unregisterPeer(String nodeId) {
		log.trace("Unregistering peer: {}", nodeId);
	}

	public List<TcpCachePeer> listRemoteCachePeers(Ehcache cache)
			throws CacheException {
		return cachePeers;
	}

	public void init() {
		// start server
		try {
			tcpNetworkServer.afterPropertiesSet();
		} catch (Exception e) {
			log.error("Error initializing tcp server", e);
		}

		// initialize clients
		cachePeers = new ArrayList<TcpCachePeer>(tcpNetworkClients.size());
		for (TcpNetworkClient tcpNetworkClient : tcpNetworkClients) {
			try {
				tcpNetworkClient.afterPropertiesSet();
				cachePeers.add(new TcpCachePeer(cacheManager, tcpNetworkClient));
			} catch (Exception e) {
				log.error("Error creating cache peer", e);
			}
		}
	}

	public void dispose() throws CacheException {
		try {
			tcpNetworkServer.destroy();
		} catch (Exception e) {
			log.error("Error closing server", e);
		}

		if (cachePeers != null) {
			for (TcpCachePeer tcpCachePeer : cachePeers) {
				tcpCachePeer.close();
			}
		}
		if (tcpNetworkClients != null) {
			for (TcpNetworkClient tcpNetworkClient : tcpNetworkClients) {
				try {
					tcpNetworkClient.destroy();
				} catch (Exception e) {
					log.debug("Error while closing tcp client", e);
				}
			}
		}
	}

	/**
	 * Ehcache reads this value as the time, in milliseconds, to wait for peers to appear.
	 */
	public long getTimeForClusterToForm() {
		return 500;
	}

	@Override
	public String getScheme() {
		// TcpCacheReplicator looks up its provider by this exact scheme string, so the two must
		// match.
		return "TCP";
	}
}
