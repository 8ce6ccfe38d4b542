/*
 * Serializable message used in both directions of a cache fetch. The request constructor sets the
 * cache name and keys and leaves values null; the reply constructor sets only values and leaves
 * name and keys null. TcpCacheLoader sends the first form and reads getValues from the second.
 */
package si.elmevo.common.ehcache.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class FetchObjectMessage implements Serializable {

	private static final long serialVersionUID = 1461365726201674720L;

	private String cacheName;
	private Set<Object> keys;
	private Map<Object, Object> values;

	public FetchObjectMessage(String cacheName, Set<Object> keys) {
		this.cacheName = cacheName;
		this.keys = keys;
	}

	public FetchObjectMessage(Map<Object, Object> values) {
		this.values = values;
	}

	public String getCacheName() {
		return cacheName;
	}

	public Set<Object> getKeys() {
		return keys;
	}

	public Map<Object, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "FetchObjectMessage [cacheName=" + cacheName + ", keys=" + keys
				+ ", values=" + values + "]";
	}

}
