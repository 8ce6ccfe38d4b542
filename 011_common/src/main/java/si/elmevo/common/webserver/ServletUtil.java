package si.elmevo.common.webserver;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Web server like servlet utilities.
 */
public class ServletUtil {
	/**
	 * Find mapping from URL to given mapping set. Mapping is selected from mappings by:
	 * <li>exact match of request URL to mapping
	 * <li>regex match of request URL to mapping
	 * <li>substring match of request URL to mapping in first part of mapping, ignoring multiple wildchar *
	 * <li>default mapping: "/*" or "/"
	 * 
	 * @param path request URL path
	 * @param mappings mappings (url 2 data object)
	 * @return mapped data object
	 */
	public static String findMapping(String path, Map<String, String> mappings) {
		// Regex matches take priority over prefix matches, which take priority over the root
		// mapping; within a kind, the last matching entry in map order wins.
		String regexCandidate = null;
		String pathCandidate = null;
		String master = null;

		// find mapping
		for (Map.Entry<String, String> entry : mappings.entrySet()) {
			// master mapping
			if (entry.getKey().toLowerCase().equals("/") || entry.getKey().toLowerCase().equals("/*"))
				master = entry.getValue();
			// exact mapping
			else if (path.toLowerCase().matches(buildPathRegex(entry.getKey().toLowerCase()))) {
				regexCandidate = entry.getValue();
				continue;
			} else if (path.equalsIgnoreCase(entry.getKey().toLowerCase())) {
				pathCandidate = entry.getValue();
				continue;
			} else if (entry.getKey().toLowerCase().endsWith("/") && path.toLowerCase().startsWith(entry.getKey().toLowerCase())) {
				pathCandidate = entry.getValue();
				continue;
			} else if (entry.getKey().toLowerCase().endsWith("*")
					&& path.toLowerCase().startsWith(entry.getKey().substring(0, entry.getKey().length() - 1).toLowerCase())) {
				pathCandidate = entry.getValue();
				continue;
			}
		}

		// return found mapping
		if (regexCandidate != null)
			return regexCandidate;

		if (pathCandidate != null)
			return pathCandidate;

		return master;
	}

	/**
	 * Same tests as findMapping, but returns every matching value in map order, root mappings
	 * included.
	 */
	public static List<String> findAllMappings(String path, Map<String, String> mappings) {
		List<String> foundMappings = new LinkedList<String>();

		// find mapping
		for (Map.Entry<String, String> entry : mappings.entrySet()) {
			// master mapping
			if (entry.getKey().toLowerCase().equals("/") || entry.getKey().toLowerCase().equals("/*"))
				foundMappings.add(entry.getValue());
			// exact mapping
			else if (path.toLowerCase().matches(buildPathRegex(entry.getKey().toLowerCase()))) {
				foundMappings.add(entry.getValue());
				continue;
			} else if (path.equalsIgnoreCase(entry.getKey().toLowerCase())) {
				foundMappings.add(entry.getValue());
				continue;
			} else if (entry.getKey().toLowerCase().endsWith("/") && path.toLowerCase().startsWith(entry.getKey().toLowerCase())) {
				foundMappings.add(entry.getValue());
				continue;
			} else if (entry.getKey().toLowerCase().endsWith("*")
					&& path.toLowerCase().startsWith(entry.getKey().substring(0, entry.getKey().length() - 1).toLowerCase())) {
				foundMappings.add(entry.getValue());
				continue;
			}
		}

		return foundMappings;
	}

	/**
	 * Converts Tomcat-based URL path regex to java regex. Multiple * will be treated as one * and escaped as part between wildchars *.
	 * 
	 * @param path regex with multiple * and other characters
	 * @return java regex
	 */
	public static String buildPathRegex(String path) {
		StringBuilder regex = new StringBuilder();
		String[] parts = path.split("[\\x2A]");

		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				regex.append(".*");
			// Each literal part is quoted so characters such as "." or "?" match themselves.
			regex.append(Pattern.quote(parts[i]));
		}

		return regex.toString();
	}

	/**
	 * Matches path by mapping in mappings
	 * 
	 * @param path path
	 * @param mappings mapping
	 * @return matches
	 */
	public static boolean matchesMapping(String path, String... mappings) {
		// find mapping
		for (String mapping : mappings) {
			// master mapping
			if (mapping.toLowerCase().equals("/") || mapping.toLowerCase().equals("/*"))
				return true;
			// exact mapping
			else if (path.toLowerCase().matches(buildPathRegex(mapping.toLowerCase())))
				return true;
			else if (path.equalsIgnoreCase(mapping.toLowerCase()))
				return true;
			else if (mapping.toLowerCase().endsWith("/") && path.toLowerCase().startsWith(mapping.toLowerCase()))
				return true;
			else if (mapping.toLowerCase().endsWith("*") && path.toLowerCase().startsWith(mapping.substring(0, mapping.length() - 1).toLowerCase()))
				return true;
		}

		return false;
	}
}
