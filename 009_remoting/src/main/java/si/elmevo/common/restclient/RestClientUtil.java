/*
 * Static-only helper, with a private constructor, that cuts a Content-Type header down to its bare
 * MIME type.
 */
package si.elmevo.common.restclient;

public final class RestClientUtil {

	private RestClientUtil() {
	}

	/** "application/x; charset=y" gives "application/x"; null gives null. */
	public static String extractMimeType(String contentType) {
		if (contentType == null)
			return null;
		int index = contentType.indexOf(';');
		return (index < 0 ? contentType : contentType.substring(0, index)).trim();
	}

}
