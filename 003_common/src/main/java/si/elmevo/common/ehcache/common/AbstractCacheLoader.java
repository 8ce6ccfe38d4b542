/*
 * Maps Ehcache's CacheLoader contract onto two abstract fetch methods, one for a single key and
 * one for a set of keys, which subclasses implement. The overloads that take an argument ignore
 * it, so every load ends in one of those two methods.
 */
package si.elmevo.common.ehcache.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.loader.CacheLoader;

public abstract class AbstractCacheLoader implements CacheLoader {

	public abstract Object fetchObject(Object key);
	public abstract Map<Object, Object> fetchObjects(Set<Object> keys);

	@Override
	public Object load(Object key) throws CacheException {
		return load(key, null);
	}

	@Override
	public Object load(Object key, Object argument) {
		return fetchObject(key);
	}

	@Override
	public Map loadAll(Collection keys) {
		return loadAll(keys, null);
	}

	@Override
	public Map loadAll(Collection keys, Object argument) {
		// Copying into a set drops duplicate keys, so a collection [a, a, b] is fetched as {a, b}.
		Set<Object> keySet = new HashSet<Object>();
		for (Object key : keys) {
			keySet.add(key);
		}
		return fetchObjects(keySet);
	}

	@Override
	public String getName() {
		return "TCP Cache loader";
	}

	@Override
	public CacheLoader clone(Ehcache cache) throws CloneNotSupportedException {
		throw new CloneNotSupportedException("not supported");
	}

}
