/*
 * Keeps adapters keyed by source and target class and uses them to convert objects. setAdapters
 * must run first: it fills the registry and gives pool-aware adapters a reference back, so they
 * can convert nested values through this pool. getAdapter tries an exact key, then the subclass
 * cache, then scans the registry for an adapter whose source class is a supertype of the requested
 * one, and caches any hit. create picks the adapter from the object's runtime class and delegates
 * to it.
 */
package si.elmevo.common.dl.adapters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adapter pool implementation. Requires a list of {@link AdapterProvider}'s. If they implement {@link AdapterPoolAware}
 * then adapter pool will set a reference to itself.
 * 
 */
public class AdapterPoolImpl implements AdapterPool {

    /**
     * Exact-key registry, written only by setAdapters and read by getAdapter without any lock.
     */
    protected Map<AdapterPoolKey, AdapterProvider<?, ?>> pool = new HashMap<AdapterPoolKey, AdapterProvider<?, ?>>();

    /**
     * Holds adapters found by the supertype scan, under the key that was requested, and is guarded
     * by synchronizing on itself. Misses are not stored, so a failed lookup repeats the scan on
     * every call.
     */
    protected Map<AdapterPoolKey, AdapterProvider<?, ?>> subClassCache = new HashMap<AdapterPoolKey, AdapterProvider<?, ?>>();

    /**
     * Sets all known adapters to this pool
     * 
     * @param adapters - array of adapters
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setAdapters(AdapterProvider<?, ?>[] adapters) {

        for (AdapterProvider<?, ?> adapterProvider : adapters) {
            if (adapterProvider instanceof AdapterPoolAware) {
                ((AdapterPoolAware) adapterProvider).setAdapterPool(this);
            }
            // The key comes from the adapter's own getFromClass and getToClass, and a later
            // adapter with an equal key replaces an earlier one.
            pool.put(new AdapterPoolKey(adapterProvider.getFromClass(), adapterProvider.getToClass()), adapterProvider);
        }

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <FROM, TO> AdapterProvider<FROM, TO> getAdapter(Class<FROM> from, Class<TO> to) {
        AdapterProvider<?, ?> result = pool.get(new AdapterPoolKey(from, to));
        if (result == null) {
            synchronized (subClassCache) {
                result = subClassCache.get(new AdapterPoolKey(from, to));
            }
        }
        // The scan needs the requested target to match exactly, while the source only has to be a
        // subtype. Example: with only A→T registered and B extending A, getAdapter(B, T) misses
        // both maps, matches A→T here and caches it under (B, T). When several entries match,
        // HashMap iteration order decides which one is used.
        if (result == null) {
            // find subclass
            Iterator<Map.Entry<AdapterPoolKey, AdapterProvider<?, ?>>> iterator = pool.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<AdapterPoolKey, AdapterProvider<?, ?>> entry = iterator.next();
                if (entry.getKey().getFrom().isAssignableFrom(from) && entry.getKey().getTo().equals(to)) {
                    result = entry.getValue();
                    synchronized (subClassCache) {
                        subClassCache.put(new AdapterPoolKey(from, to), result);
                    }
                    break;
                }
            }
        }
        return (AdapterProvider<FROM, TO>) result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <FROM, TO> TO create(Class<TO> toClass, FROM from) {
        if (from == null) {
            return null;
        }
        // Lookup uses the runtime class, so a subclass instance can reach an adapter registered
        // for its supertype.
        final Class<FROM> fromClass = (Class<FROM>) from.getClass();
        final AdapterProvider<FROM, TO> adapter = getAdapter(fromClass, toClass);
        if (adapter == null) {
            throw new RuntimeException("Adapter not found for " + from.getClass().getName() + " -> " + toClass.getName());
        }
        return adapter.create(from);
    }

    /** Key in pool for provided adapter */
    public static class AdapterPoolKey {

        /**
         * Either class may be null: hashCode and equals treat null as an ordinary value, so keys
         * stay consistent in a HashMap.
         */
        private Class<?> from;
        private Class<?> to;

        public AdapterPoolKey(Class<?> from, Class<?> to) {
            this.from = from;
            this.to = to;
        }

        public Class<?> getFrom() {
            return from;
        }

        public Class<?> getTo() {
            return to;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            AdapterPoolKey other = (AdapterPoolKey) obj;
            if (from == null) {
                if (other.from != null) return false;
            } else if (!from.equals(other.from)) return false;
            if (to == null) {
                if (other.to != null) return false;
            } else if (!to.equals(other.to)) return false;
            return true;
        }

    }

}
