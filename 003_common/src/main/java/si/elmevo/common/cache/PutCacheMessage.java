/*
 * Serializable record of a cache name, a key and a CachedValue with its creation time, the same
 * data MemoryCache.putAndReturn stores; the key and the wrapped value must be serializable too.
 */
package si.elmevo.common.cache;

import java.io.Serializable;

public class PutCacheMessage implements Serializable {

	private static final long serialVersionUID = -2390574125866120634L;

	private String cacheName;
	private Object key;
	private CachedValue cachedValue;

	public PutCacheMessage(String cacheName, Object key, CachedValue cachedValue) {
		this.cacheName = cacheName;
		this.key = key;
		this.cachedValue = cachedValue;
	}

	public String getCacheName() {
		return cacheName;
	}

	public Object getKey() {
		return key;
	}

	public CachedValue getCachedValue() {
		return cachedValue;
	}
}
