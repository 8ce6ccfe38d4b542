package si.elmevo.common.cache;

/** Settings the cache manager hands to each cache it creates (default settings or the settings named for the cache). */
public class CacheSettings {
}
