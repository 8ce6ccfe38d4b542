/*
 * Null-safe checks for empty and blank strings, with null counting as both, plus helpers that add
 * a suffix or strip a prefix only when needed. Null text comes back unchanged.
 */
package si.elmevo.common.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String addSuffixIfMissing(String suffix, String text) {
        if (text == null || text.endsWith(suffix))
            return text;
        return text + suffix;
    }

    public static String removePrefixIfPresent(String prefix, String text) {
        if (text == null || !text.startsWith(prefix))
            return text;
        // For example, prefix "ab" on "abc" leaves "c".
        return text.substring(prefix.length());
    }
}
