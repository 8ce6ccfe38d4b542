/*
 * Serializable pair of a cache name and one key; the key is an Object, so it must itself be
 * serializable for the message to serialize.
 */
package si.elmevo.common.cache;

import java.io.Serializable;

public class EvictCacheMessage implements Serializable {

	private static final long serialVersionUID = 3378094718264120357L;

	private String cacheName;
	private Object key;

	public EvictCacheMessage(String cacheName, Object key) {
		this.cacheName = cacheName;
		this.key = key;
	}

	public String getCacheName() {
		return cacheName;
	}

	public Object getKey() {
		return key;
	}
}
