package si.elmevo.common.cache.tcp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.cache.CacheSettings;
import si.elmevo.common.cache.CachedValue;
import si.elmevo.common.cache.ClearCacheMessage;
import si.elmevo.common.cache.EvictCacheMessage;
import si.elmevo.common.cache.PutCacheMessage;
import si.elmevo.common.cache.memory.MemoryCache;

/**
 * Local put, evict and clear also go to every other node. Changes received from nodes go through
 * addCache, evictCache and clearCache, which send nothing.
 */
public class TcpCache extends MemoryCache {

	private static final Logger log = LoggerFactory.getLogger(TcpCache.class);

	private TcpCacheManager tcpCacheManager;

	public TcpCache(String name, CacheSettings cacheSettings, TcpCacheManager tcpCacheManager) {
		super(name, cacheSettings);
		this.tcpCacheManager = tcpCacheManager;
	}

	/** Overrides MemoryCache.put(Object, Object), adds message to be sent to other nodes. {@inheritDoc} */
	@Override
	public void put(Object key, Object value) {
		try {
			// The creation time set here travels with the value, so receiving nodes can keep
			// whichever copy is newer.
			CachedValue cachedValue = super.putAndReturn(key, value, System.currentTimeMillis());
			PutCacheMessage putCacheMessage = new PutCacheMessage(getName(), key, cachedValue);
			tcpCacheManager.sentMessageToAllNodes(putCacheMessage);
		} catch (Throwable e) {
			// Errors are logged, not thrown, so callers never see a failed put.
			log.error("Error putting cache", e);
		}
	}

	/** Overrides MemoryCache.evict(Object), adds message to be sent to other nodes. {@inheritDoc} */
	@Override
	public void evict(Object key) {
		try {
			super.evict(key);
			EvictCacheMessage evictCacheMessage = new EvictCacheMessage(getName(), key);
			tcpCacheManager.sentMessageToAllNodes(evictCacheMessage);
		} catch (Throwable e) {
			log.error("Error evicting cache", e);
		}
	}

	/** Overrides MemoryCache.clear(), adds message to be sent to other nodes. {@inheritDoc} */
	@Override
	public void clear() {
		try {
			super.clear();
			ClearCacheMessage clearCacheMessage = new ClearCacheMessage(getName());
			tcpCacheManager.sentMessageToAllNodes(clearCacheMessage);
		} catch (Throwable e) {
			log.error("Error clearing cache", e);
		}
	}

	/** Adds cache value from another node, but only if the other node has newer value */
	public synchronized void addCache(Object key, CachedValue cachedValue) {
		CachedValue existingValue = get(key);
		// Strictly newer wins: existing 1000 against incoming 1000 is ignored, incoming 1001
		// replaces it. The stored value keeps the sender's creation time.
		if (existingValue == null || existingValue.getCreatedAt() < cachedValue.getCreatedAt()) {
			super.putAndReturn(key, cachedValue.get(), cachedValue.getCreatedAt());
		}
	}

	/** Evicts cache from another node, no messages to other nodes should be sent */
	public void evictCache(Object key) {
		super.evict(key);
	}

	/** Clears cache from another node, no messages to other nodes should be sent */
	public void clearCache() {
		super.clear();
	}
}
