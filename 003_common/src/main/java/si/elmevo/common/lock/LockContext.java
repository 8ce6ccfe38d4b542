/*
 * Keeps two kinds of per-thread state keyed by a lock name: a nesting counter and a small
 * key/value map of data attached to that lock. Every map lives in a ThreadLocal, so nothing here
 * is visible to other threads, and entries stay on a thread until removed. A caller first asks
 * initOrAddLock; when it returns false, the thread holds no count for that name, so the caller
 * acquires the lock and then calls addLock. Each release calls removeLock, which returns true once
 * the count for the name has dropped to zero.
 */
package si.elmevo.common.lock;

import java.util.HashMap;
import java.util.Map;

import si.elmevo.common.utils.ObjectUtil;

public class LockContext {
    /**
     * Maps a lock name to how many nested holds the current thread has; the accessors below create
     * it lazily.
     */
    private static final ThreadLocal<Map<String, Integer>> LOCK_COUNTER = new ThreadLocal<Map<String, Integer>>();
    /**
     * Maps a lock name to that lock's context map for the current thread.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> CONTEXT = new ThreadLocal<Map<String, Map<String, Object>>>();

    // ======
    // CONTEXT DATA ======
    @SuppressWarnings("unchecked")
    public static <T> T getContextData(String name, String key) {
        // A lookup also creates and stores empty maps for a missing thread or name, so a read
        // leaves an empty entry behind; a missing key returns null.
        Map<String, Map<String, Object>> contextData = CONTEXT.get();
        if (contextData == null) {
            contextData = new HashMap<>();
            CONTEXT.set(contextData);
        }

        Map<String, Object> context = contextData.get(name);
        if (context == null) {
            context = new HashMap<>();
            contextData.put(name, context);
        }

        // Unchecked cast: a wrong T fails with ClassCastException at the call site, not here.
        return (T) context.get(key);
    }

    public static void setContextData(String name, String key, Object value) {
        Map<String, Map<String, Object>> contextData = CONTEXT.get();
        if (contextData == null) {
            contextData = new HashMap<>();
            CONTEXT.set(contextData);
        }

        Map<String, Object> context = contextData.get(name);
        if (context == null) {
            context = new HashMap<>();
            contextData.put(name, context);
        }

        context.put(key, value);
    }

    public static void removeContextData(String name, String key) {
        Map<String, Map<String, Object>> contextData = CONTEXT.get();
        if (contextData == null) {
            contextData = new HashMap<>();
            CONTEXT.set(contextData);
        }

        Map<String, Object> context = contextData.get(name);
        if (context == null) {
            context = new HashMap<>();
            contextData.put(name, context);
        }

        // Removes only the key; the per-name map stays, even when it becomes empty.
        context.remove(key);
    }


    // ======
    // LOCK COUNTER ======
    private static Integer getLockCounter(String name) {
        Map<String, Integer> lockCounters = LOCK_COUNTER.get();
        if (lockCounters == null) {
            lockCounters = new HashMap<>();
            LOCK_COUNTER.set(lockCounters);
        }
        // A name with no stored counter reads as 0, with ObjectUtil.ifNull given 0 as the
        // fallback.
        return ObjectUtil.ifNull(lockCounters.get(name), 0);
    }

    private static void setLockCounter(String name, int value) {
        Map<String, Integer> lockCounters = LOCK_COUNTER.get();
        if (lockCounters == null) {
            lockCounters = new HashMap<>();
            LOCK_COUNTER.set(lockCounters);
        }
        lockCounters.put(name, value);
    }

    private static void removeLockCounter(String name) {
        Map<String, Integer> lockCounters = LOCK_COUNTER.get();
        if (lockCounters != null) {
            lockCounters.remove(name);
        }
    }

    /**
     * Counts up when this thread already holds the lock and returns true; a counter of 0 stays
     * unchanged and false is returned, and callers must then call addLock themselves.
     */
    public static boolean initOrAddLock(String name) {
        int n = getLockCounter(name);
        if (n > 0) {
            n++;
            setLockCounter(name, n);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always increments, starting from 0 for an unknown name; it records the first hold after
     * initOrAddLock returned false.
     */
    public static void addLock(String name) {
        int n = getLockCounter(name);
        n++;
        setLockCounter(name, n);
    }

    /**
     * Decrements the count: 2 becomes 1 and returns false; 1 becomes 0, the entry is removed and
     * true is returned. Called with no counter, 0 becomes -1, which also removes the entry and
     * returns true.
     */
    public static boolean removeLock(String name) {
        int n = getLockCounter(name);
        n--;
        if (n <= 0) {
            removeLockCounter(name);
            return true;
        } else {
            setLockCounter(name, n);
            return false;
        }
    }

}
