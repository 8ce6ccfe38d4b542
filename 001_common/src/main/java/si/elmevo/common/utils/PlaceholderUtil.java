package si.elmevo.common.utils;

import java.util.Map;

public final class PlaceholderUtil {

    private PlaceholderUtil() {
    }

    /** Replaces each prefix + key + suffix in the text with the map's value for that key. */
    public static String replacePlaceHolders(String text, Map<String, String> values, String prefix, String suffix) {
        if (text == null || values == null)
            return text;
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null map value is inserted as the text "null"; text inserted by one entry can be
            // replaced by a later entry.
            result = result.replace(prefix + entry.getKey() + suffix, String.valueOf(entry.getValue()));
        }
        return result;
    }
}
