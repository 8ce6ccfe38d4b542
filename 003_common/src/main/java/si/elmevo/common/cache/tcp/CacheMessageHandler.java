/*
 * Starts a daemon thread that reads cache messages from one peer receiver and applies each to the
 * named local TcpCache. A put goes through addCache, which keeps only a newer value, while evict
 * and clear use the methods that do not broadcast again, so changes are not sent back out. The
 * thread ends on a null payload or a network error.
 */
package si.elmevo.common.cache.tcp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.cache.ClearCacheMessage;
import si.elmevo.common.cache.EvictCacheMessage;
import si.elmevo.common.cache.PutCacheMessage;
import si.elmevo.common.network.NetworkException;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageReceiver;

public class CacheMessageHandler {

	private static final Logger log = LoggerFactory.getLogger(CacheMessageHandler.class);

	public CacheMessageHandler(final TcpCacheManager tcpCacheManager, final NetworkMessageReceiver networkMessageReceiver) {

		Thread thread = new Thread("Cache message thread") {
			public void run() {
				while (true) {

					try {
						NetworkMessage networkMessage = networkMessageReceiver.receiveMessage();
						Object object = networkMessage.getData();
						log.trace("Cache message received: {}", object);
						// A message without data is the stop signal, so the thread exits instead
						// of dispatching.
						if (object == null) {
							break;
						} else if (object instanceof PutCacheMessage) {
							PutCacheMessage putCacheMessage = (PutCacheMessage) object;
							TcpCache tcpCache = tcpCacheManager.getCache(putCacheMessage.getCacheName());
							tcpCache.addCache(putCacheMessage.getKey(), putCacheMessage.getCachedValue());
						} else if (object instanceof EvictCacheMessage) {
							EvictCacheMessage evictMessage = (EvictCacheMessage) object;
							TcpCache tcpCache = tcpCacheManager.getCache(evictMessage.getCacheName());
							tcpCache.evictCache(evictMessage.getKey());
						} else if (object instanceof ClearCacheMessage) {
							ClearCacheMessage clearCacheMessage = (ClearCacheMessage) object;
							TcpCache tcpCache = tcpCacheManager.getCache(clearCacheMessage.getCacheName());
							tcpCache.clearCache();
						} else {
							log.debug("Unsupported message type: {}", object.getClass().getName());
						}
					} catch (NetworkException e) {
						break;
					} catch (Throwable e) {
						log.error("Error processing cache message", e);
					}
				}
			}
		};
		// As a daemon it does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
}
