/*
 * Decides whether a path falls under any of the given mappings, trying a catch-all check, a
 * wildcard regex, then exact and prefix rules, all ignoring case.
 */
package si.elmevo.common.web.util;

import si.elmevo.common.utils.RegexUtil;

public class ServletUtil {

	public static boolean matchesMapping(String path, String... mappings) {

		for(String mapping : mappings) {

			if(mapping.toLowerCase().equals("/") || mapping.toLowerCase().equals("/*")) {
				return true;
			}

			if(path.toLowerCase().matches(buildPathRegex(mapping.toLowerCase()))) {
				return true;
			}

			if(path.equalsIgnoreCase(mapping.toLowerCase())) {
				return true;
			} else if (mapping.toLowerCase().endsWith("/") && path.toLowerCase().startsWith(mapping.toLowerCase())) {
				return true;
			} else if (mapping.toLowerCase().endsWith("*") && path.toLowerCase().startsWith(mapping.substring(0, mapping.length() - 1).toLowerCase())) {
				return true;
			}

		}

		return false;

	}

	private static String buildPathRegex(String path) {
		StringBuilder regex = new StringBuilder();
		// split drops trailing empty parts, so a trailing '*' adds no ".*"; the ends-with-'*'
		// prefix branch covers those mappings. Here '*' also spans '/'.
		String[] parts = path.split("[\\x2A]");
		for(int i=0;i<parts.length;i++) {
			if(i > 0)
				regex.append(".*");
			regex.append(RegexUtil.escapePattern(parts[i]));
		}
		return regex.toString();
	}

}
