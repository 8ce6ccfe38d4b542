/*
 * Turns Ehcache element events into CacheEventMessage objects and hands each one to the abstract
 * sendCacheEventMessage, which subclasses implement to deliver it. One enabled flag, cleared by
 * dispose, gates put, update, remove and remove-all events; once disposed, those notifications
 * send nothing. An element whose key, or for puts and updates whose value, is not serializable is
 * logged and skipped rather than sent. Expiry and eviction are never replicated.
 */
package si.elmevo.common.ehcache.common;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CacheReplicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.ehcache.tcp.TcpCacheReplicator;

public abstract class AbstractCacheReplicator implements CacheReplicator {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheReplicator.class);

	/**
	 * When true, an update travels as a PUT carrying the element; when false, it travels as a
	 * REMOVE so that peers drop their copy instead.
	 */
	private boolean replicateUpdatesViaCopy = true;
	private boolean enabled = true;

	public abstract void sendCacheEventMessage(Ehcache cache,
			CacheEventMessage cacheEventMessage);

	@Override
	public abstract Object clone() throws CloneNotSupportedException;

	public boolean isReplicateUpdatesViaCopy() {
		return replicateUpdatesViaCopy;
	}

	public void setReplicateUpdatesViaCopy(boolean replicateUpdatesViaCopy) {
		this.replicateUpdatesViaCopy = replicateUpdatesViaCopy;
	}

	@Override
	public void notifyElementRemoved(Ehcache cache, Element element)
			throws CacheException {
		if (notAlive()) {
			return;
		}
		// Only the key is checked here because a REMOVE message carries the key and a null
		// element.
		if (!element.isKeySerializable()) {
			log.warn("Key {} is not Serializable and cannot be replicated",
					element.getObjectKey());
			return;
		}
		sendCacheEventMessage(cache,
				new CacheEventMessage(CacheEventMessage.Action.REMOVE, element
						.getObjectKey(), null, cache.getName()));
	}

	@Override
	public void notifyElementPut(Ehcache cache, Element element)
			throws CacheException {
		if (notAlive()) {
			return;
		}
		if (!element.isKeySerializable()) {
			log.warn("Key {} is not Serializable and cannot be replicated",
					element.getObjectKey());
			return;
		}
		// The key check comes first, so an element that fails both checks is logged once, under
		// the key warning.
		if (!element.isSerializable()) {
			log.warn(
					"Object with key {} is not Serializable and cannot be replicated",
					element.getObjectKey());
			return;
		}
		sendCacheEventMessage(cache,
				new CacheEventMessage(CacheEventMessage.Action.PUT, element
						.getObjectKey(), element, cache.getName()));
	}

	@Override
	public void notifyElementUpdated(Ehcache cache, Element element)
			throws CacheException {
		if (notAlive()) {
			return;
		}
		if (!element.isKeySerializable()) {
			log.warn("Key {} is not Serializable and cannot be replicated",
					element.getObjectKey());
			return;
		}
		if (!element.isSerializable()) {
			log.warn(
					"Object with key {} is not Serializable and cannot be replicated",
					element.getObjectKey());
			return;
		}

		if (isReplicateUpdatesViaCopy()) {
			sendCacheEventMessage(cache,
					new CacheEventMessage(CacheEventMessage.Action.PUT, element
							.getObjectKey(), element, cache.getName()));
		} else {
			sendCacheEventMessage(cache,
					new CacheEventMessage(CacheEventMessage.Action.REMOVE,
							element.getObjectKey(), null, cache.getName()));
		}
	}

	@Override
	public void notifyElementExpired(Ehcache cache, Element element) {
		// NOOP
	}

	@Override
	public void notifyElementEvicted(Ehcache cache, Element element) {
		// NOOP
	}

	@Override
	public void notifyRemoveAll(Ehcache cache) {
		if (notAlive()) {
			return;
		}
		// REMOVE_ALL carries neither key nor element; only the cache name tells peers which cache
		// to clear.
		sendCacheEventMessage(cache, new CacheEventMessage(
				CacheEventMessage.Action.REMOVE_ALL, null, null, cache
						.getName()));
	}

	@Override
	public void dispose() {
		// Disposal is one-way: nothing in this class sets the flag back to true.
		this.enabled = false;
	}

	// --------------------------------------------------------------------------------------------------------
	// Helper methods
	// --------------------------------------------------------------------------------------------------------

	public boolean notAlive() {
		return !enabled;
	}

	public boolean alive() {
		return enabled;
	}

}
