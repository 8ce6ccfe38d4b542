/*
 * A named in-memory cache that maps keys to CachedValue entries in a ConcurrentHashMap, so get,
 * put, evict and clear may be called from several threads; put stamps entries with the current
 * time, putAndReturn with a time the caller gives.
 */
package si.elmevo.common.cache.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import si.elmevo.common.cache.CacheSettings;
import si.elmevo.common.cache.CachedValue;

public class MemoryCache {

	private String name;

	/**
	 * ConcurrentHashMap rejects null keys, so any call here with a null key throws
	 * NullPointerException; null values are allowed because they are wrapped in CachedValue.
	 */
	private Map<Object, CachedValue> values = new ConcurrentHashMap<Object, CachedValue>();

	public MemoryCache(String name, CacheSettings cacheSettings) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public CachedValue get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		putAndReturn(key, value, System.currentTimeMillis());
	}

	/** Stores the value with the time it was created at and returns the stored value. */
	public CachedValue putAndReturn(Object key, Object value, long createdAt) {
		CachedValue cachedValue = new CachedValue(value, createdAt);
		values.put(key, cachedValue);
		return cachedValue;
	}

	public void evict(Object key) {
		values.remove(key);
	}

	public void clear() {
		values.clear();
	}
}
