/*
 * Connects accepted TCP connections to cache replication: each accepted connection gets its own
 * TcpMessageHandler, and all of them share the one CacheManager.
 */
package si.elmevo.common.ehcache.tcp;

import net.sf.ehcache.CacheManager;

import si.elmevo.common.network.tcp.ConnectionEstablishedHandler;
import si.elmevo.common.network.tcp.TcpNetworkConnection;

public class TcpConnectionEstablishedHandler implements ConnectionEstablishedHandler {

	private CacheManager cacheManager;

	public TcpConnectionEstablishedHandler(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void connectionAccepted(TcpNetworkConnection networkConnection) {
		// The handler's constructor starts its reading thread, so creating it is enough to begin
		// serving the connection.
		new TcpMessageHandler(cacheManager, networkConnection);
	}

}
