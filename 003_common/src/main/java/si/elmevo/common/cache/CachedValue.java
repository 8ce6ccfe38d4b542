/*
 * Pairs a cached value with its creation time in milliseconds, and is serializable because
 * PutCacheMessage carries it.
 */
package si.elmevo.common.cache;

import java.io.Serializable;

public class CachedValue implements Serializable {

	private static final long serialVersionUID = 5107423965193417592L;

	private Object value;
	private long createdAt;

	public CachedValue(Object value, long createdAt) {
		this.value = value;
		this.createdAt = createdAt;
	}

	public Object get() {
		return value;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
