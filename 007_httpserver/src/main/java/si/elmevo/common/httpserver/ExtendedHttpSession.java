/*
 * Extends the servlet HttpSession with isValid and a long getValidUntil.
 */
package si.elmevo.common.httpserver;

import jakarta.servlet.http.HttpSession;

public interface ExtendedHttpSession extends HttpSession {
	public boolean isValid();

	public long getValidUntil();
}
