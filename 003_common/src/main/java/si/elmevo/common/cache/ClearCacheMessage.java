/*
 * Serializable holder of a single cache name; unlike the evict and put messages it carries no key,
 * so it names the whole cache.
 */
package si.elmevo.common.cache;

import java.io.Serializable;

public class ClearCacheMessage implements Serializable {

	private static final long serialVersionUID = -6529134608126617401L;

	private String cacheName;

	public ClearCacheMessage(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getCacheName() {
		return cacheName;
	}
}
