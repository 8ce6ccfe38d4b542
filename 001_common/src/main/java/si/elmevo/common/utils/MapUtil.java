/*
 * Null-safe emptiness checks for maps, with null counting as empty, and a string form that prints
 * "null" for a null map.
 */
package si.elmevo.common.utils;

import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static String toMapString(Map<?, ?> map) {
        return String.valueOf(map);
    }
}
