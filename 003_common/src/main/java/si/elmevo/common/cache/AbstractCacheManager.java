package si.elmevo.common.cache;

import java.util.HashMap;
import java.util.Map;

import si.elmevo.common.cache.memory.MemoryCache;

/** Keeps the settings of the caches: those named for a cache, and the default settings for the others. */
public abstract class AbstractCacheManager {

	/**
	 * Returns the map itself, not a copy, so entries the caller adds become this manager's
	 * settings.
	 */
	private Map<String, CacheSettings> cacheSettings = new HashMap<String, CacheSettings>();
	private CacheSettings defaultCacheSettings = new CacheSettings();

	public abstract MemoryCache getCache(String name);

	public Map<String, CacheSettings> getCacheSettings() {
		return cacheSettings;
	}

	public CacheSettings getDefaultCacheSettings() {
		return defaultCacheSettings;
	}
}
