package si.elmevo.common.utils;

public final class RegexUtil {

    private static final String SPECIAL_CHARACTERS = "\\.[]{}()<>*+-=!?^$|";

    private RegexUtil() {
    }

    /** Regex matching the text with each '*' standing for any run of characters. */
    public static String createWildcardRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        // Limit -1 keeps trailing empty parts, so "a*" still ends in ".*"; "*.txt" becomes
        // ".*\\.txt".
        String[] parts = wildcard.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                regex.append(".*");
            regex.append(escapePattern(parts[i]));
        }
        return regex.toString();
    }

    /** Escapes each regex metacharacter of the literal with a backslash. */
    public static String escapePattern(String literal) {
        StringBuilder escaped = new StringBuilder();
        for (char c : literal.toCharArray()) {
            if (SPECIAL_CHARACTERS.indexOf(c) >= 0)
                escaped.append('\\');
            escaped.append(c);
        }
        return escaped.toString();
    }
}
