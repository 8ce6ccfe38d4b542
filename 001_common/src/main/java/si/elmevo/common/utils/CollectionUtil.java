/*
 * Null-safe emptiness checks for collections, with null counting as empty, and string forms that
 * render a null collection as the text "null" through String.valueOf.
 */
package si.elmevo.common.utils;

import java.util.Collection;
import java.util.List;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static String toListString(List<?> list) {
        return toCollectionString(list);
    }

    public static String toCollectionString(Collection<?> collection) {
        return String.valueOf(collection);
    }
}
