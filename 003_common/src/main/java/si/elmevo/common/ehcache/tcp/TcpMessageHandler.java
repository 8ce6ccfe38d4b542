/*
 * Applies messages from a NetworkMessenger to local caches on a daemon thread started by the
 * constructor. CacheEventMessage puts, removes or clears entries in the named cache.
 * FetchObjectMessage is answered on the same messenger with the requested values. The loop ends
 * when close has cleared the active flag or when any exception escapes.
 */
package si.elmevo.common.ehcache.tcp;

import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.ehcache.common.CacheEventMessage;
import si.elmevo.common.ehcache.common.FetchObjectMessage;
import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessenger;

public class TcpMessageHandler {

	private static final Logger log = LoggerFactory.getLogger(TcpMessageHandler.class);

	/**
	 * Checked only at the top of each loop turn, so close takes effect only after the current
	 * receive returns.
	 */
	private boolean active = true;

	public TcpMessageHandler(final CacheManager cacheManager, final NetworkMessenger networkMessenger) {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (active) {
						NetworkMessage networkMessage = networkMessenger.receiveMessage();
						Object data = networkMessage.getData();
						if (data == null) {
							log.error("Message data is null");
							continue;
						}
						if (data instanceof CacheEventMessage) {
							CacheEventMessage cacheEventMessage = (CacheEventMessage) data;
							log.trace("Cache event message received: {}", cacheEventMessage);

							Ehcache cache = cacheManager.getEhcache(cacheEventMessage.getCacheName());
							if (cache == null) {
								log.warn("Cache with name [{}] not found", cacheEventMessage.getCacheName());
								// Events for caches not present locally are skipped, and the loop
								// goes on.
								continue;
							}

							Object key = cacheEventMessage.getKey();
							Element element = cacheEventMessage.getElement();
							if (cacheEventMessage.getAction() == CacheEventMessage.Action.PUT) {
								// Ehcache's true flag keeps this change from being sent on to
								// replicators, so a received event is not echoed back across the
								// network.
								cache.put(element, true);
							} else if (cacheEventMessage.getAction() == CacheEventMessage.Action.REMOVE) {
								cache.remove(key, true);
							} else if (cacheEventMessage.getAction() == CacheEventMessage.Action.REMOVE_ALL) {
								cache.removeAll(true);
							}
						} else if (data instanceof FetchObjectMessage) {
							FetchObjectMessage fetchObjectMessage = (FetchObjectMessage) data;
							log.trace("Fetch object message received: {}", fetchObjectMessage);

							Ehcache cache = cacheManager.getEhcache(fetchObjectMessage.getCacheName());

							// Every requested key appears in the reply, mapped to null when the
							// key or the cache is missing; keys [a, b] with only a cached give
							// {a=value, b=null}.
							Map<Object, Object> values = new HashMap<Object, Object>();
							for (Object key : fetchObjectMessage.getKeys()) {
								Element element = cache != null ? cache.get(key) : null;
								values.put(key, element != null ? element.getObjectValue() : null);
							}

							networkMessenger.sendMessage(new FetchObjectMessage(values));
						} else {
							log.error("Unsupported message type {}", data.getClass());
						}
					}
				} catch (Exception ex) {
					// Any failure, including a closed connection, ends this thread; it is logged
					// only at debug level.
					log.debug("Error handling message", ex);
				}
			}
		};
		// Daemon, so an open connection does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		active = false;
	}

}
