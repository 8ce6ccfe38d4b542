/*
 * Declares a start, stop and isRunning lifecycle plus lookup, adding, removal, invalidation,
 * validity checks and touching of Jetty Session objects, some of them by string id.
 */
package si.elmevo.common.httpserver;

import org.eclipse.jetty.server.Session;

public interface HttpSessionManager {
	public void start();
	public void stop();
	
	public boolean isRunning();
	
	public Session getHttpSession(String id);
	public void addSession(Session session);
	public void removeSession(Session session);
	public void invalidateSession(String sessionid);
	public boolean isHttpSessionValid(Session session);
	public void touchHttpSession(Session session);
}
