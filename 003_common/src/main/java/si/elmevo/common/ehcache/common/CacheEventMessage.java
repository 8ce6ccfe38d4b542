/*
 * Serializable record of one cache change: an action, the affected key, the element for a PUT, and
 * the cache name. As built by AbstractCacheReplicator, a REMOVE has a null element and a
 * REMOVE_ALL has both key and element null.
 */
package si.elmevo.common.ehcache.common;

import java.io.Serializable;

import net.sf.ehcache.Element;

public class CacheEventMessage implements Serializable {

	/**
	 * Nodes exchanging these messages must share this value, or deserialization fails.
	 */
	private static final long serialVersionUID = -8743526373888549172L;

	public enum Action {
		PUT, REMOVE, REMOVE_ALL
	};

	private Action action;
	private Object key;
	private Element element;
	private String cacheName;

	public CacheEventMessage(Action action, Object key, Element element,
			String cacheName) {
		super();
		this.action = action;
		this.key = key;
		this.element = element;
		this.cacheName = cacheName;
	}

	public Action getAction() {
		return action;
	}

	public Object getKey() {
		return key;
	}

	public Element getElement() {
		return element;
	}

	public String getCacheName() {
		return cacheName;
	}

	@Override
	public String toString() {
		return "CacheEventMessage [action=" + action + ", key=" + key
				+ ", element=" + element + ", cacheName=" + cacheName + "]";
	}
}
