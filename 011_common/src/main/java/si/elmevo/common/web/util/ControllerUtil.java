/*
 * Static helpers that set response headers: one stops HTTP/1.1 and HTTP/1.0 caches from keeping
 * the response, and the other asks the browser to save the body under a given file name.
 */
package si.elmevo.common.web.util;

import javax.servlet.http.HttpServletResponse;

public class ControllerUtil {

	public static void addNonCacheHeaders(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	public static void addContentDispositionHeader(HttpServletResponse response, String fileName) {
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
	}

}
