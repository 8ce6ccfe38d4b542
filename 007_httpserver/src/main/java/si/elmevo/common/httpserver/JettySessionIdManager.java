/*
 * Supplies session ids as random UUIDs and passes in-use checks and invalidation on to a single
 * SessionManager. Ids carry no worker or node qualifier, so the qualified, extended and plain
 * forms are the same string. The lifecycle methods report the SessionManager's running state
 * instead of tracking their own, and start and stop do nothing. A new id is cached on the request,
 * so repeated requests for an id during one request return the same value.
 */
package si.elmevo.common.httpserver;

import java.util.EventListener;
import java.util.UUID;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.session.HouseKeeper;
import org.eclipse.jetty.session.SessionIdManager;
import org.eclipse.jetty.session.SessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettySessionIdManager implements SessionIdManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(JettySessionIdManager.class);

    /**
     * The request attribute key under which a freshly generated id is cached for the rest of the
     * request.
     */
    private static final String NEW_SESSION_ID = "org.eclipse.jetty.server.newSessionId";

    private SessionManager sessionManager;
    /**
     * The housekeeper is only stored and returned here.
     */
    private HouseKeeper houseKeeper;

    public JettySessionIdManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public boolean isIdInUse(String id) {
        try {
            // Any exception from the manager is logged and treated as "not in use" by the return
            // below.
            return sessionManager.isIdInUse(id);
        } catch (Exception e) {
            LOGGER.error("Error checking if id is in use", e);
        }
        return false;
    }

    @Override
    public void expireAll(String id) {
        try {
            sessionManager.invalidate(id);
        } catch (Exception e) {
            LOGGER.error("Error invalidation session", e);
        }
    }

    @Override
    public String getId(String qualifiedId) {
        // Ids carry no qualifier, so the qualified id is returned as the plain id unchanged.
        return qualifiedId;
    }

    @Override
    public String getExtendedId(String id, Request request) {
        return id;
    }

    @Override
    public void setSessionHouseKeeper(HouseKeeper houseKeeper) {
        this.houseKeeper = houseKeeper;
    }

    @Override
    public HouseKeeper getSessionHouseKeeper() {
        return houseKeeper;
    }

    @Override
    public void invalidateAll(String id) {
        try {
            sessionManager.invalidate(id);
        } catch (Exception e) {
            LOGGER.error("Error invalidation session", e);
        }
    }

    @Override
    public String newSessionId(Request request, String requestedId, long created) {
        // Without a request there is nowhere to cache the id, so each such call gets a fresh UUID.
        if (request == null)
            return UUID.randomUUID().toString();

        String sessionId = requestedId;
        // A client-requested id is reused only when the manager already knows it; an unknown
        // requested id falls through to a new one.
        if (sessionId != null && isIdInUse(sessionId))
            return sessionId;

        // Returns the id generated earlier in this request, if any, so several sessions created
        // during one request share one id.
        sessionId = (String) request.getAttribute(NEW_SESSION_ID);
        if (sessionId != null)
            return sessionId;

        sessionId = UUID.randomUUID().toString();
        request.setAttribute(NEW_SESSION_ID, sessionId);
        return sessionId;
    }

    @Override
    public String getWorkerName() {
        return "";
    }

    @Override
    public String renewSessionId(String oldId, String oldExtendedId, Request request) {
        // The old id and request are not used, and the renewed id is not cached on the request.
        return UUID.randomUUID().toString();
    }

    @Override
    public void start() throws Exception {
        // ignore
    }

    @Override
    public void stop() throws Exception {
        // ignore
    }

    @Override
    public boolean isRunning() {
        return sessionManager.isRunning();
    }

    @Override
    public boolean isStarted() {
        return sessionManager.isRunning();
    }

    @Override
    public boolean isStarting() {
        // Reports starting whenever running, so isRunning, isStarted and isStarting always agree.
        return sessionManager.isRunning();
    }

    @Override
    public boolean isStopping() {
        // Both stopping and stopped are true whenever the manager is not running.
        return !sessionManager.isRunning();
    }

    @Override
    public boolean isStopped() {
        return !sessionManager.isRunning();
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    public void scavenge() {
        // ignore
    }

    @Override
    public boolean addEventListener(EventListener listener) {
        return false;
    }

    @Override
    public boolean removeEventListener(EventListener listener) {
        return false;
    }

}
