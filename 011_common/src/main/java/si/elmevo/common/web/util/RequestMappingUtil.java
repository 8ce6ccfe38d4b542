/*
 * Matches request paths against mappings by turning each mapping into a case-insensitive regular
 * expression, and ranks two mappings by how specific they are.
 */
package si.elmevo.common.web.util;

public class RequestMappingUtil {

	public static boolean matchesMapping(String path, String... mappings) {
		for(String mapping : mappings) {
			if(path.toLowerCase().matches(buildPathRegex(mapping.toLowerCase())))
				return true;
		}
		return false;
	}

	// '?' matches one segment character, '*' any run within a segment, '**' any number of segments;
	// every other character is matched literally via its hex escape
	private static String buildPathRegex(String path) {
		StringBuilder regex = new StringBuilder();
		for(int i=0;i<path.length();i++) {
			if(path.charAt(i) == '?') {
				regex.append("[^\\x2F]");
			} else if (path.charAt(i) == '*' && (path.length()-1) > i && path.charAt(i+1) == '*') {
				regex.append("[^\\x2F]*(\\x2F[^\\x2F]+)*");
			} else if(path.charAt(i) == '*') {
				regex.append("[^\\x2F]*");
			} else {
				regex.append("\\x{");
				regex.append(Integer.toHexString(path.charAt(i)));
				regex.append("}");
			}
		}
		return regex.toString();
	}

	public static int comparePathsByBetterMatch(String path1, String path2) {
		int star1 = path1.indexOf('*'); int question1 = path1.indexOf('?');
		// Index of the first wildcard, or -1 when there is none.
		int next1 = Math.min((star1 >= 0) ? star1 : Integer.MAX_VALUE, (question1 >= 0) ? question1 : Integer.MAX_VALUE);
		if(next1 == Integer.MAX_VALUE) next1 = -1;
		int star2 = path2.indexOf('*'); int question2 = path2.indexOf('?');
		int next2 = Math.min((star2 >= 0) ? star2 : Integer.MAX_VALUE, (question2 >= 0) ? question2 : Integer.MAX_VALUE);
		if(next2 == Integer.MAX_VALUE) next2 = -1;
		if(next1 < 0 && next2 < 0) {
			return 0;
		} else if (next1 >= 0 && next2 >= 0) {
			if(next1 < next2) {
				return 1;
			} else if (next2 < next1) {
				return -1;
			} else if (next1 == next2) {
				if(star1 == next1 && star2 != next2) {
					return 1;
				} else if(star1 != next1 && star2 == next2) {
					return -1;
				}
			}
		} else {
			if(next1 < 0) {
				return -1;
			} else if (next2 < 0) {
				return 1;
			}
		}
		// On a tie the comparison continues after the wildcard, so each recursive call works on
		// shorter strings.
		String subPath1 = path1.substring(next1 + 1, path1.length());
		String subPath2 = path2.substring(next2 + 1, path2.length());
		return comparePathsByBetterMatch(subPath1, subPath2);
	}

}
